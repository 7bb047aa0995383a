/*
 * Records four int settings of the last practice session (advancePhrase, classType, readHand and
 * readPhrase) with plain getters and setters. Each starts at 0 and has no range set here, so
 * callers decide whether 0 is a real value or means unset.
 */
package com.lanlatro.aipeilian.bean;

public class LastPracticingBean {
    private int advancePhrase;
    private int classType;
    private int readHand;
    private int readPhrase;

    public int getAdvancePhrase() {
        return this.advancePhrase;
    }

    public int getClassType() {
        return this.classType;
    }

    public int getReadHand() {
        return this.readHand;
    }

    public int getReadPhrase() {
        return this.readPhrase;
    }

    public void setAdvancePhrase(int advancePhrase) {
        this.advancePhrase = advancePhrase;
    }

    public void setClassType(int classType) {
        this.classType = classType;
    }

    public void setReadHand(int readHand) {
        this.readHand = readHand;
    }

    public void setReadPhrase(int readPhrase) {
        this.readPhrase = readPhrase;
    }
}
