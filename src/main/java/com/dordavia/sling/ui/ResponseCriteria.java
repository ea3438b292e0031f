/*
 * Stores a named criterion with its description, hint and CriteriaOwner, plus two sets of boolean
 * flags built from integer codes. The constructor fills the state flags and then the index flags
 * from the given arrays, and either setter can be called again later to rebuild them.
 */
package com.dordavia.sling.ui;

import com.dordavia.sling.util.UiUtils;

public class ResponseCriteria {

    private boolean firstFlag = false;
    private boolean secondFlag = true;
    private boolean thirdFlag = false;

    private String name = null;
    private String description = null;
    private String hint = null;
    private boolean[] flags;

    private CriteriaOwner parent;

    public ResponseCriteria(CriteriaOwner parent, String name, String description, String hint,
                            int[] stateFlags, int[] indexFlags) {

        this.parent = parent;
        this.name = name;
        this.description = description;
        this.hint = hint;
        setStateFlags(stateFlags);
        setIndexFlags(indexFlags);

    }

    /**
     * Codes 1 and 3 set the first and third flags. Code 2 sets the second flag to whether the
     * device has a SIM card and a phone available. Other codes are ignored, and flags not named
     * keep their current value; for example, {1} on a new object gives true, true, false. A null
     * or empty array sets all three to false.
     */
    public void setStateFlags(int[] stateFlags) {

        if (stateFlags != null && stateFlags.length > 0) {
            for (int i = 0; i < stateFlags.length; i++) {
                switch (stateFlags[i]) {
                    case 1:
                        firstFlag = true;
                        break;
                    case 2:
                        boolean val = (UiUtils.hasSimCard() && UiUtils.isPhoneAvailable());
                        secondFlag = val;
                        break;
                    case 3:
                        thirdFlag = true;
                        break;
                }
            }
        } else {
            firstFlag = false;
            secondFlag = false;
            thirdFlag = false;
        }
    }

    public void setIndexFlags(int[] indexFlags) {
        // The array is rebuilt on each call, so nothing from an earlier call remains. Codes 0, 1
        // and 2 mark those slots; for example, {2, 0} gives true, false, true. Any other value is
        // ignored.
        flags = new boolean[3];
        flags[0] = false;
        flags[1] = false;
        flags[2] = false;


        if (indexFlags != null && indexFlags.length > 0) {
            for (int i = 0; i < indexFlags.length; i++) {
                switch (indexFlags[i]) {
                    case 0:
                        flags[0] = true;
                        break;
                    case 1:
                        flags[1] = true;
                        break;
                    case 2:
                        flags[2] = true;
                        break;
                }
            }
        } else {
            flags[0] = false;
            flags[1] = false;
            flags[2] = false;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHint() {
        return hint;
    }

    public CriteriaOwner getParent() {
        return parent;
    }
}
