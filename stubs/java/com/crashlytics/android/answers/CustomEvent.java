// Stand-in for Answers' CustomEvent (not served here): a named event with custom attributes.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        attributes.put("eventName", eventName);
    }
}
