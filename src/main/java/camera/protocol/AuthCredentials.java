package camera.protocol;

import java.util.Arrays;

public class AuthCredentials {
    private String name = "";
    private String pass = "";
    
    public AuthCredentials(byte[] b) {
        if (b.length == 128) {
            parse(b);
        }
    }
    
    public AuthCredentials() {}

    public byte[] toBytes(String username, String password) {
        this.name = username;
        this.pass = password;
        byte[] b = new byte[128];
        Arrays.fill(b, (byte)0x0);

        byte[] a = username.getBytes();
        System.arraycopy(a, 0, b, 0, a.length);

        byte[] a2 = password.getBytes();
        System.arraycopy(a2, 0, b, 16, a2.length);

        return b;
    }

    public String getUsername() {
        return this.name;
    }

    public String getPassword() {
        return this.pass;
    }

    public int parse(byte[] b) {
        if (b.length < 128) {
            return -1;
        }
        this.name = new String(b, 0, 16).trim().replaceAll("\u0000", "");
        this.pass = new String(b, 16, 32).trim().replaceAll("\u0000", "");
        return 0;
    }
}
