/*
 * The common base for picker builders, holding the PhotoPicker that each one launches from.
 */
package com.zentano.pcphotopicker;

public abstract class BaseCreator {
    protected PhotoPicker mPhotoPicker;

    BaseCreator(PhotoPicker photoPicker) {
        mPhotoPicker = photoPicker;
    }


    public abstract void start(int requestCode);
}
