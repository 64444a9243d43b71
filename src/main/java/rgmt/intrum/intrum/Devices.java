package rgmt.intrum.intrum;

import android.os.Build;

public class Devices {

    private Devices() {
    }

    // Maker and model of the device, e.g. "Google Pixel 7"; the maker is not repeated when the
    // model already starts with it.
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
