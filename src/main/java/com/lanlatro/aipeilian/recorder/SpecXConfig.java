/*
 * Holds fixed spectrum layout values and probability thresholds, all set by the constructor and
 * exposed through getters. The derived getters compute sizes from the column count, the padding
 * and the column length.
 */
package com.lanlatro.aipeilian.recorder;

public class SpecXConfig {

    private int specColNum;
    private int leftSpecPaddingColNum;
    private int rightSpecPaddingColNum;
    private int specColLen;
    private boolean enabled;
    private int minDb;

    private float lowestMidiProb;
    private float lowerMidiProb;
    private float midMidiProb;
    private float normalMidiProb;
    private float lowMidiProb;
    private float highMidiProb;


    /**
     * Fixed thresholds, assigned by the constructor through this method.
     */
    private void initProbabilities() {
        lowestMidiProb = 0.01f;
        lowerMidiProb = 0.1f;
        midMidiProb = 0.5f;
        normalMidiProb = 0.3f;
        lowMidiProb = 0.3f;
        highMidiProb = 0.75f;
    }

    public float getHighMidiProb() {
        return highMidiProb;
    }

    public float getLowerMidiProb() {
        return lowerMidiProb;
    }

    public int getMinDb() {
        return minDb;
    }

    public float getLowestMidiProb() {
        return lowestMidiProb;
    }

    public float getNormalMidiProb() {
        return normalMidiProb;
    }

    public float getLowMidiProb() {
        return lowMidiProb;
    }

    public int getLeftSpecPaddingColNum() {
        return leftSpecPaddingColNum;
    }

    public int getRightSpecPaddingColNum() {
        return rightSpecPaddingColNum;
    }

    public int getSpecColNum() {
        return specColNum;
    }

    public float getMidMidiProb() {
        return midMidiProb;
    }

    public int getValidColNum() {
         // Columns left after removing both paddings: with the defaults, 8 - 3 - 3 = 2.
         return specColNum - leftSpecPaddingColNum - rightSpecPaddingColNum;
    }
    public int getValidSpecLength() {
         // Valid columns times column length: with the defaults, 2 * 229 = 458.
         return getValidColNum() * specColLen;
    }
    public int getSpecTotalLength() {
        // All columns times column length: with the defaults, 8 * 229 = 1832.
        return specColNum * specColLen;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Defaults: disabled, minDb -1000, eight columns of 229 values with three padding columns on
     * each side.
     */
    public SpecXConfig() {
        initProbabilities();

        specColNum = 8;
        leftSpecPaddingColNum = 3;
        rightSpecPaddingColNum = 3;
        specColLen=229;
        enabled=false;
        minDb=-1000;
    }

    @Override
    public String toString() {
        // Lists the probabilities and the layout values; enabled and minDb are not included.
        return "SpecXConfig:"+
                "lowestMidiProb["+lowestMidiProb+"]"+
                "lowerMidiProb["+lowerMidiProb+"]"+
                "midMidiProb["+midMidiProb+"]"+
                "normalMidiProb["+normalMidiProb+"]"+
                "lowMidiProb["+lowMidiProb+"]"+
                "highMidiProb["+highMidiProb+"]]"+
                "specColNum["+specColNum+"]"+
                "specColLen["+specColLen+"]"+
                "leftSpecPaddingColNum["+leftSpecPaddingColNum+"]"+
                "rightSpecPaddingColNum["+rightSpecPaddingColNum+"]"+
                ""
                ;
    }
}
