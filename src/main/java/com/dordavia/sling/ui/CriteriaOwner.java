package com.dordavia.sling.ui;

/**
 * The screen that a ResponseCriteria belongs to and reports back to through getParent().
 */
public interface CriteriaOwner {
}
