// Stand-in for the Facebook SDK's GraphResponse (facebook-core not usable here): the answer handed to a GraphRequest.Callback.
package com.facebook;

public class GraphResponse {
}
