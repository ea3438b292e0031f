package com.dordavia.sling.model.livechat;

/**
 * A learner's record in the realtime database; read with a no-argument constructor and bean
 * accessors.
 */
public class LearnerInfo {

    private int appVerCode;

    public int getAppVerCode() {
        return appVerCode;
    }

    public void setAppVerCode(int appVerCode) {
        this.appVerCode = appVerCode;
    }
}
