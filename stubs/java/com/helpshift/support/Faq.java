// Stand-in for Helpshift's Faq (not served here): an FAQ handed to the form's listener.
package com.helpshift.support;

public class Faq {
}
