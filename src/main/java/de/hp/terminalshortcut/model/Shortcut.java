/*
 * Holds one terminal shortcut: its display settings, run flags and, for SSH shortcuts, the host,
 * port, user and password. The full constructor, which clone also uses, unpacks a command of the
 * form "@SSH:host[:port]&user&password=command" into those fields when the protocol is SSH. The
 * three-argument constructor instead fills fixed defaults and leaves the command as given. Flags
 * are stored as ints and the text size as a string, and the getters convert them back.
 */
package de.hp.terminalshortcut.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ordered by sortOrder ascending, with ties broken by id. The SSH connection parts can be
 * packed into the command string.
 */
public class Shortcut implements Comparable<Shortcut> {
    private int id;
    private String name;
    private int iconId;
    private int sortOrder;
    /**
     * 1 means true; setSuperuser writes only 1 or 0, and isSuperuser treats any other value as
     * false.
     */
    private int superuser;
    /**
     * Uses the same 1/0 encoding as superuser, so any value other than 1 reads as hidden output.
     */
    private int showOutput;
    private String password;
    private boolean confirm;
    /**
     * getProtocol maps "SSH" to 1 and every other value to 2.
     */
    private String protocol;
    /**
     * Holds "host:port" once an SSH command has been unpacked.
     */
    private String address;
    private String user;
    private String variables;
    /**
     * Kept as decimal text; getTextSize falls back to 16 when it does not parse.
     */
    private String textSize;
    private String command;

    public Shortcut() {
    }

    /**
     * Arguments are stored as given, and then applyParsedCommand may replace password, address,
     * user and command, so the command passed in can be in the packed SSH form.
     */
    public Shortcut(int id, String name, String command, int iconId, int sortOrder, int superuser,
                    int showOutput, String password, boolean confirm, String protocol, String variables,
                    String textSize, String address, String user) {
        this.id = id;
        this.name = name;
        this.command = command;
        this.iconId = iconId;
        this.sortOrder = sortOrder;
        this.superuser = superuser;
        this.showOutput = showOutput;
        this.password = password;
        this.confirm = confirm;
        this.protocol = protocol;
        this.variables = variables;
        this.textSize = textSize;
        this.address = address;
        this.user = user;
        applyParsedCommand();
    }

    /**
     * Builds a new shortcut with fixed defaults: id 0, sort order 100, output shown, not
     * superuser, no confirmation and placeholder connection values. Protocol byte 1 becomes "SSH",
     * and any other byte leaves protocol empty, which getProtocol reports as 2. The command is not
     * parsed here.
     */
    public Shortcut(String name, String command, byte protocol) {
        this.name = name;
        this.iconId = 0;
        this.sortOrder = 100;
        this.superuser = 0;
        this.showOutput = 1;
        this.confirm = false;
        if (protocol == 1) {
            this.protocol = "SSH";
        } else {
            this.protocol = "";
        }
        this.command = command;
        this.variables = "";
        this.textSize = "";
        this.address = "127.0.0.1:25";
        this.user = "user";
        this.password = "password";
    }

    private void applyParsedCommand() {
        // When parsing yields null (not SSH, or no match), every field keeps its constructor
        // argument. Example: "@SSH:h&bob&pw=ls" sets address "h:22", user bob, password pw and
        // command ls.
        ConnectionSpec spec = parseSshCommand(command);
        if (getProtocol() == 1 && spec != null) {
            this.password = spec.password;
            this.address = spec.host + ":" + spec.port;
            this.user = spec.user;
            this.command = spec.command;
        }
    }

    // Splits a stored "@SSH:host[:port]&user&password=command" string into its parts
    private ConnectionSpec parseSshCommand(String fullCommand) {
        ConnectionSpec cs = new ConnectionSpec();
        // A non-SSH shortcut returns null without looking at the command.
        if (getProtocol() == 1) {
            // Newlines are masked because "." does not match line breaks. The groups before the
            // command are reluctant, so the split uses the first two "&" and the first "=" after
            // them, and the command may hold "&" and "=". For example,
            // "@SSH:h:2222&bob&pw=ls" gives host h, port 2222, user bob, password pw and command
            // ls.
            Matcher m = Pattern.compile("@SSH:(.*?)&(.*?)&(.*?)=(.*)").matcher(fullCommand.replace("\n", "&&NEWLINE&&"));
            // A command that does not start with "@SSH:" or lacks two "&" followed by an "=" fails
            // here and yields null.
            if (m.matches()) {
                cs.setHostAndPort(m.group(1));
                cs.user = m.group(2);
                cs.password = m.group(3);
                // The mask is turned back into real newlines, so a multi-line command survives the
                // round trip.
                cs.command = m.group(4).replace("&&NEWLINE&&", "\n");
                return cs;
            }
        }
        return null;
    }

    public void setShowOutput(boolean showOutput) {
        this.showOutput = showOutput ? 1 : 0;
    }

    public void setSuperuser(boolean superuser) {
        this.superuser = superuser ? 1 : 0;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The text size is stored as text, so getTextSize() has to parse it back.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize + "";
    }

    @Override
    public Shortcut clone() {
        // Goes through the full constructor, so the command is parsed again; an already unpacked
        // command changes only if it still has the packed SSH form.
        return new Shortcut(id, name, command, iconId, sortOrder, superuser, showOutput, password, confirm,
                protocol, variables, textSize, address, user);
    }

    @Override
    public int compareTo(Shortcut another) {
        if (getSortOrder() != another.getSortOrder()) {
            // Integer.compareTo avoids the overflow that subtracting extreme sort orders could
            // cause.
            return Integer.valueOf(getSortOrder()).compareTo(another.getSortOrder());
        } else {
            return Integer.valueOf(getId()).compareTo(another.getId());
        }
    }

    public String getCommand() {
        return command;
    }

    public int getTextSize() {
        try {
            // Text that is not a whole number, including the empty string set by the short
            // constructor or null, throws NumberFormatException and yields 16.
            return Integer.parseInt(textSize);
        } catch (NumberFormatException e) {
            return 16;
        }
    }

    public String getCommandLine() {
        // Returns the same field as getCommand, which after unpacking holds only the part after
        // "=".
        return command;
    }

    public String getAddress() {
        return address;
    }

    public int getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public String getPassword() {
        return password;
    }

    public boolean isShowOutput() {
        return showOutput == 1;
    }

    public byte getProtocol() {
        // Only an exact "SSH" counts as SSH; both "" and any other name give 2.
        return protocol.equals("SSH") ? (byte) 1 : (byte) 2;
    }

    public boolean isSuperuser() {
        return superuser == 1;
    }

    public String getUser() {
        return user;
    }

    public String getVariables() {
        return variables;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setName(String shortcutName) {
        this.name = shortcutName;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public void setPassword(String newPassword) {
        this.password = newPassword;
    }

    private static class ConnectionSpec {
        /**
         * Port 22 is used when the host part names no port. The "error" values are always
         * overwritten before parseSshCommand returns the spec.
         */
        public int port = 22;
        public String host = "error";
        public String user = "error";
        public String password = "error";
        public String command = "error";

        public void setHostAndPort(String hostAndPort) {
            // Example: "h:2222" gives host h and port 2222, while "h" keeps port 22. For "h:",
            // split drops the trailing empty part, so the length is 1 and the whole "h:" becomes
            // the host. Parts after the second are ignored, and a non-numeric port throws
            // NumberFormatException.
            if (hostAndPort.contains(":")) {
                String[] s = hostAndPort.split(":");
                if (s.length > 1) {
                    host = s[0];
                    port = Integer.valueOf(s[1]);
                } else {
                    host = hostAndPort;
                }
            } else {
                host = hostAndPort;
            }
        }
    }
}
