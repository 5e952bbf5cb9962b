package app.common.cloud;

/**
 * Checks a dotted IPv4 address typed by the user: four parts of 0 to 255, no leading zeros.
 */
public class IpAddressValidator {
    public static boolean isValid(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("0|[1-9]\\d{0,2}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
