/*
 * Runs a kadmin-style command-line tool against the Guardian service: processCommand parses the
 * connection options and one -q sub-query, then picks a handler by the sub-query's leading word.
 * Each handler re-parses the sub-query text with its own option set and calls a KadminV2 built by
 * getKadmin from the connection fields. Those fields are shared state that processCommand fills
 * in, so it must run before any handler. The xst and addent handlers write a keytab file and then
 * limit it to owner read and write.
 */
package io.zennenex.guardian.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;

public class KadminShell  {
    /**
     * Top-level options, parsed from the real argv; the sub-command option sets below are parsed
     * from the single -q string instead.
     */
    private static Options mainOpts = new Options();
    private static Options xstOpts;
    private static Options addPrincOpts;
    private static Options addEntOpts;
    private static Options delPrincOpts;
    private static Options cpwOpts;

    static {
        mainOpts.addOption(new Option("H",true,
                "The host of guardian service, the default is localhost"));
        mainOpts.addOption(new Option("P", true,
                "The port of guardian service, the default is 8380"));
        mainOpts.addOption(new Option("T", false,
                "Whether TLS should be used"));
        mainOpts.addOption(new Option("p", true,
                "The user used to connect to the guardian service, such as admin"));
        mainOpts.addOption(new Option("w", true,
                "The password used to connect to the guardian service"));
        mainOpts.addOption(new Option("r", true,
                "The realm of the kerberos, such as TDH"));
        // The whole sub-query is one argument, for example -q "xst -k /tmp/h.keytab hive/node1".
        // Each handler later splits it on single spaces and parses it on its own.
        mainOpts.addOption(new Option("q", true,
                "The kadmin query, must be xst, addprinc, listprincs, addent"));

        xstOpts = new Options();
        // -k is required, so an xst query without it raises ParseException, which processXstCmd
        // turns into a message and the usage text.
        xstOpts.addOption(Option.builder("k").hasArg().required()
                .desc("Specify the path for generated keytab").build());

        addPrincOpts = new Options();
        addPrincOpts.addOption(new Option("randkey", false,
                "Generate random password for the principal"));
        addPrincOpts.addOption(new Option("pw", true,
                "specify the password for principal"));
        addPrincOpts.addOption(new Option("trust", false,
                "add principal within trusted region"));

        addEntOpts = new Options();
        // All three addent options are required. Note that -p here means the principal, while in
        // mainOpts it means the connecting user.
        addEntOpts.addOption(Option.builder("p").hasArg().required()
                .desc("specify principal").build());
        addEntOpts.addOption(Option.builder("pw").hasArg().required()
                .desc("specify password").build());
        addEntOpts.addOption(Option.builder("k").hasArg().required()
                .desc("specify the path for generated keytab").build());

        delPrincOpts = new Options();
        delPrincOpts.addOption(new Option("trust", false,
                "delete principal within trusted region"));

        cpwOpts = new Options();
        // Neither cpw option is required. processChangePwCmd checks -pw before -randkey, so -pw
        // wins when both are given.
        cpwOpts.addOption(Option.builder("pw").hasArg().required(false).
                desc("specify new password").build());
        cpwOpts.addOption(Option.builder("randkey").hasArg(false).required(false).
                desc("use random password").build());
    }

    /**
     * Filled in by processCommand and read only by getKadmin. port stays 0 unless -P is given.
     */
    private String hostname;
    private int port;
    private boolean tlsEnabled;
    private String user;
    private String password;
    private String realm;

    private void usage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "kadmin", mainOpts);
        System.out.println();
        System.out.println("Sub command used for kadmin in the -q argument");

        System.out.println();
        System.out.println("List principals");
        System.out.println("usage: list_principals/listprincs");
        System.out.println();
        System.out.println("Export keytab for the principal");
        formatter.printHelp("ktadd/xst", xstOpts);
        System.out.println();
        System.out.println("Add principal to kdc");
        formatter.printHelp("add_principal/addprinc", addPrincOpts);
        System.out.println();
        System.out.println("Delete principals");
        formatter.printHelp("delete_principals/delprinc", delPrincOpts);
        System.out.println();
        System.out.println("Generate keytab for principal using password");
        formatter.printHelp("add_entry/addent", addEntOpts);
        System.out.println();
        System.out.println("Change principal's password");
        formatter.printHelp("change_password/cpw", cpwOpts);
    }

    /**
     * Parses the global options, then sends the sub-query to a handler. A ParseException on the
     * main options prints the usage text and returns without running anything.
     */
    private void processCommand(String[] args) throws Exception {
        String subCmd = null;

        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(mainOpts, args);
            hostname = cmd.getOptionValue("H");
            String portStr = cmd.getOptionValue("P");
            if (StringUtils.isNotEmpty(portStr)) {
                // A non-numeric -P value makes parseInt throw NumberFormatException, which is not
                // caught here and leaves main.
                port = Integer.parseInt(portStr);
            }
            tlsEnabled = cmd.hasOption("T");
            user =  cmd.getOptionValue("p");
            password = cmd.getOptionValue("w");
            realm = cmd.getOptionValue("r");

            subCmd = cmd.getOptionValue("q");
        } catch (ParseException e) {
            usage();
            return;
        }

        // Dispatch uses startsWith, so the command word only has to begin the sub-query.
        // delete_principal also matches delete_principals, and any text after the word is left for
        // the handler to parse.
        if (StringUtils.isEmpty(subCmd)) {
            System.out.println("The sub query must be specified");
            System.out.println("Supported commands are ktadd(xst), add_principal(addprinc), " +
                    "list_principals(listprincs) or add_entry(addent)");
            usage();

        } else if (subCmd.startsWith("ktadd") || subCmd.startsWith("xst")){
             processXstCmd(subCmd);

        } else if (subCmd.startsWith("add_principal") || subCmd.startsWith("addprinc")) {
            processAddPrincCmd(subCmd);

        } else if (subCmd.startsWith("list_principals") || subCmd.startsWith("listprincs")){
            processListPrincsCmd(subCmd);

        } else if (subCmd.startsWith("delete_principal") || subCmd.startsWith("delprinc")) {
            processDelPrincsCmd(subCmd);

        } else if (subCmd.startsWith("add_entry") || subCmd.startsWith("addent")) {
            processAddEntCmd(subCmd);

        } else if (subCmd.startsWith("change_password") || subCmd.startsWith("cpw")) {
            processChangePwCmd(subCmd);

        } else {
            System.out.println("The sub query is wrong");
            System.out.println("Supported commands are ktadd(xst), add_principal(addprinc), " +
                    "list_principals(listprincs) or add_entry(addent)");
        }
    }

    private void processXstCmd(String subCmd) throws Exception {
        CommandLineParser parser = new DefaultParser();
        try {
            // The command word itself becomes a non-option argument in the arg list, which is why
            // it is removed below.
            CommandLine cmd = parser.parse(xstOpts, subCmd.split(" "));
            String keytabName = cmd.getOptionValue("k");
            List<String> args = cmd.getArgList();
            // List.remove(Object) drops the first matching entry. For "xst -k /tmp/h.keytab
            // hive/node1" the list goes from [xst, hive/node1] to [hive/node1].
            args.remove("xst");
            args.remove("ktadd");

            // Exactly one principal and a non-empty keytab path are needed; any other argument
            // count only prints the usage text.
            if (args.size() == 1 && !StringUtils.isEmpty(keytabName)) {
                KadminV2 kadmin = getKadmin();
                Keytab keytab = kadmin.generateKeytab(args.get(0));
                if (keytab == null) {
                    throw new Exception("Failed to generate keytab for user " + args.get(0));
                }

                File ktFile = new File(keytabName);
                // The old file's entries come first, then the new ones. Nothing checks for
                // duplicates, so running xst twice for one principal keeps both sets of entries.
                if (ktFile.exists()) {
                    // combine the existing keytab with the generated one
                    Keytab existsKeytab = Keytab.read(ktFile);
                    List<KeytabEntry> existsEntries = existsKeytab.getEntries();
                    List<KeytabEntry> newEntries = keytab.getEntries();
                    List<KeytabEntry> allEntries = new ArrayList<>();
                    allEntries.addAll(existsEntries);
                    allEntries.addAll(newEntries);

                    keytab.setEntries(allEntries);
                }
                // Writes either the merged entries or only the new ones when no file existed
                // before.
                keytab.write(ktFile);

                // set permission
                Set<PosixFilePermission> permissions = new HashSet<>();
                permissions.add(PosixFilePermission.OWNER_READ);
                permissions.add(PosixFilePermission.OWNER_WRITE);
                // Files.setPosixFilePermissions throws UnsupportedOperationException on file
                // systems without POSIX attributes.
                Files.setPosixFilePermissions(ktFile.toPath(), permissions);
            } else {
                usage();
            }
        } catch (ParseException e) {
            System.out.println("Invalid argument for xst command");
            usage();
        }
    }

    private void processAddPrincCmd(String subCmd) throws Exception {
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(addPrincOpts, subCmd.split(" "));
            boolean randkey = cmd.hasOption("randkey");
            boolean trust = cmd.hasOption("trust");
            String userPwd = cmd.getOptionValue("pw");
            List<String> args = cmd.getArgList();
            args.remove("addprinc");
            args.remove("add_principal");

            // One or two positional arguments are accepted, but only the first is used as the
            // principal. Unless -randkey is set, -pw must be non-empty.
            if (args.size() < 1 || args.size() > 2 || (!randkey && StringUtils.isEmpty(userPwd))) {
                usage();
            } else {
                KadminV2 kadmin = getKadmin();
                // -randkey takes priority, so any -pw given with it is ignored.
                if (randkey) {
                    kadmin.addPrincipalWithRandkey(args.get(0), trust);
                } else {
                    kadmin.addPrincipal(args.get(0), userPwd, trust);
                }
            }
        } catch (ParseException e) {
            System.out.println("Invalid argument for addprinc command");
            usage();
        }
    }

    private void processListPrincsCmd(String subCmd) throws Exception {
        // The prefix is what remains after removing the command word: "listprincs hbase" gives
        // "hbase", and a bare "listprincs" passes an empty string.
        String prefix = subCmd.replace("listprincs", "").replace("list_principals", "").trim();
        KadminV2 kadmin = getKadmin();
        List<String> princs = kadmin.listPrincipals(prefix);
        for (String princ : princs) {
            System.out.println(princ);
        }
    }

    private void processDelPrincsCmd(String subCmd) throws Exception {
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(delPrincOpts, subCmd.split(" "));
            boolean trust = cmd.hasOption("trust");
            List<String> args = cmd.getArgList();
            args.remove("delprinc");
            args.remove("delete_principal");
            args.remove("delete_principals");

            // Exactly one principal must remain once every spelling of the command word has been
            // removed.
            if (args.size() != 1) {
                usage();
            } else {
                KadminV2 kadmin = getKadmin();
                kadmin.delPrincipal(args.get(0), trust);
            }
        } catch (ParseException e) {
            // Unlike the other handlers, this one prints only the message and not the usage text.
            System.out.println("Invalid argument for delprinc command");
        }
    }

    private void processAddEntCmd(String subCmd) throws Exception {
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(addEntOpts, subCmd.split(" "));
            String principal = cmd.getOptionValue("p");
            String password = cmd.getOptionValue("pw");
            String keytabName = cmd.getOptionValue("k");
            // -p is required, so principal is non-null here. A bare name gets the -r realm added:
            // "alice" with -r TDH becomes "alice@TDH". With no realm it throws instead.
            if (!principal.contains("@")) {
                if (StringUtils.isNotEmpty(realm)) {
                    principal = principal + "@" + realm;
                } else {
                    throw new Exception("Wrong format of principal " +
                            principal + ", missing realm");
                }
            }

            KadminV2 kadmin = getKadmin();
            Keytab keytab = kadmin.addEntry(principal, password);
            File ktFile = new File(keytabName);
                // Unlike xst, this writes the new keytab without reading or merging any existing
                // file at that path.
                keytab.write(ktFile);

            // set permission
            Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_WRITE);

            Files.setPosixFilePermissions(ktFile.toPath(), permissions);
        } catch (ParseException e) {
            System.out.println("Invalid argument for addent command");
            usage();
        }
    }

    private void processChangePwCmd(String subCmd) throws Exception{
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(cpwOpts,subCmd.split(" "));
            List<String> args = cmd.getArgList();
            args.remove("change_password");
            args.remove("cpw");
            // With no principal given, the usage text is printed.
            if (args.isEmpty()) {
                usage();
                return;
            }
            // Only the first remaining argument is used. Any further words are ignored.
            String principal = args.get(0);
            KadminV2 kadmin = getKadmin();
            if (cmd.hasOption("pw")){
                kadmin.changePassword(principal, cmd.getOptionValue("pw"));
            } else if (cmd.hasOption("randkey")) {
                kadmin.changePasswordWithRandkey(principal);
            } else {
                // Reached when neither option is given. Nothing is changed on the server in that
                // case.
                System.out.println("Use \"-pw\" to provide password or use "
                        + "\"-randkey\" option");
            }
        } catch (ParseException e) {
            System.out.println("Invalid argument for cpw cmd");
            usage();
        }
    }

    /**
     * Builds a fresh KadminV2 on every call. Empty values are skipped, so the builder keeps its
     * own defaults for anything not given on the command line.
     */
    private KadminV2 getKadmin() {
        KadminV2.Builder builder = new KadminV2.Builder();
        if (StringUtils.isNotEmpty(user)) {
            builder.user(user);
        }
        if (StringUtils.isNotEmpty(password)) {
            builder.password(password);
        }
        if (StringUtils.isNotEmpty(realm)) {
            builder.realm(realm);
        }
        // An address is set only when both host and port are present. For example, -H node1
        // without -P leaves port at 0, so no address is set.
        if (StringUtils.isNotEmpty(hostname) && port > 0) {
            builder.address(hostname + ":" + port);
        }
        // Always set; it is false unless -T was given.
        builder.tlsEnabled(tlsEnabled);
        return builder.build();
    }

    public static void main(String[] args) throws Exception {
        KadminShell kadminShell = new KadminShell();
        // Any exception from the handlers, other than the ParseExceptions they catch, propagates
        // out of main.
        kadminShell.processCommand(args);
    }

}
