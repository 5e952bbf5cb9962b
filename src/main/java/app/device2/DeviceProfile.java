/*
 * Picks the tuning profile for the running phone and holds the enabled switch that subclasses read
 * to choose between their two value sets. forCurrentDevice checks the cleaned model name against
 * the Galaxy S9, S6 and S5 rules first and only then checks the brand against Samsung and Sony, so
 * a matching model wins over its brand. Anything else gets GenericProfile.
 */
package app.device2;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public abstract class DeviceProfile implements DeviceTuning {
    protected boolean enabled = true;

    protected DeviceProfile() {
    }

    /**
     * Uppercases the first letter after the start or after whitespace. Non-letters in between keep
     * the flag set, so "galaxy 9s" becomes "Galaxy 9S". Null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        char[] charArray = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        boolean capitalizeNext = true;
        for (char ch : charArray) {
            if (!capitalizeNext || !Character.isLetter(ch)) {
                if (Character.isWhitespace(ch)) {
                    capitalizeNext = true;
                }
                sb.append(ch);
            } else {
                sb.append(Character.toUpperCase(ch));
                capitalizeNext = false;
            }
        }
        return sb.toString();
    }

    public static DeviceProfile forCurrentDevice() {
        String model = getModel();
        String brand = getBrand();
        Log.v("JSW", "Device Name = " + model);
        Log.v("JSW", "Brand Name = " + brand);
        if (GalaxyS9Profile.isGalaxyS9(model)) {
            Log.i("JSW", "I'm Samsung Galaxy S9");
            return new GalaxyS9Profile();
        } else if (GalaxyS6Profile.isGalaxyS6(model)) {
            Log.i("JSW", "I'm Samsung Galaxy S6");
            return new GalaxyS6Profile();
        } else if (GalaxyS5Profile.isGalaxyS5(model)) {
            Log.i("JSW", "I'm Samsung Galaxy S5");
            return new GalaxyS5Profile();
        } else if (SamsungProfile.isSamsungBrand(brand)) {
            Log.i("JSW", "I'm Samsung brand");
            return new SamsungProfile();
        } else if (SonyProfile.isSonyBrand(brand)) {
            Log.i("JSW", "I'm Sony brand");
            return new SonyProfile();
        } else {
            Log.i("JSW", "I'm other brand");
            return new GenericProfile();
        }
    }

    private static String getBrand() {
        return Build.BRAND;
    }

    private static String getModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that starts with the manufacturer loses that prefix and is title-cased, so
        // manufacturer "Acme" with model "Acme note" yields " Note" with the leading space kept.
        // The prefix match is case-sensitive.
        return model.startsWith(manufacturer) ? capitalizeWords(model.substring(manufacturer.length(), model.length())) : model;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
