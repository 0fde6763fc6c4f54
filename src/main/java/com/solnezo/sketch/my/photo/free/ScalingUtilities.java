/*
 * Names the scaling modes, CROP and FIT, passed to bitmap scaling calls.
 */
package com.solnezo.sketch.my.photo.free;

public class ScalingUtilities {


    public enum ScalingLogic {

        CROP, 
        FIT, 
    }


}
