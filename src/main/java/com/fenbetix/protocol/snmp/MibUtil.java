/*
 * Turns MIB source text into OID trees and keeps them in a named registry that lookups search. A
 * source is read from a file, a URL or a bundled resource, tokenized, and parsed into Def records
 * that each name a parent and list sub-identifiers. build then resolves each parent against the
 * set's own definitions, the base SMI roots and the sets already loaded, and links the nodes into
 * one tree. load stores that tree under a set name, and lookupOID, translateOID and find walk
 * every loaded set in load order. load, unloadMib and find share the class monitor, so a search
 * never runs while the registry changes.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.Logger;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.xb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * The MIB parser (SMIv1 and SMIv2) and the registry of loaded MIB sets. A set is a tree: a root
 * named after the set, and under it the definitions of its modules, children in OID order.
 */
public class MibUtil {

    /** loaded sets by name */
    static final LinkedHashMap<String, MibTreeNode> loaded = new LinkedHashMap<>();

    /** the nodes that the base SMI modules define */
    static final HashMap<String, String> roots = new HashMap<>();

    static {
        // Pairs of name and OID, read two at a time by the loop below; the array must keep an even
        // length.
        String[] r = {"ccitt", "0", "iso", "1", "joint-iso-ccitt", "2", "org", "1.3", "dod", "1.3.6",
            "internet", "1.3.6.1", "directory", "1.3.6.1.1", "mgmt", "1.3.6.1.2", "mib-2", "1.3.6.1.2.1",
            "transmission", "1.3.6.1.2.1.10", "experimental", "1.3.6.1.3", "private", "1.3.6.1.4",
            "enterprises", "1.3.6.1.4.1", "security", "1.3.6.1.5", "snmpV2", "1.3.6.1.6",
            "snmpDomains", "1.3.6.1.6.1", "snmpProxys", "1.3.6.1.6.2", "snmpModules", "1.3.6.1.6.3"};
        for (int i = 0; i < r.length; i += 2) {
            roots.put(r[i], r[i + 1]);
        }
    }

    /** the macros whose values are OIDs, and the constructs passed over */
    static final List<String> MACROS = Arrays.asList("OBJECT-TYPE", "MODULE-IDENTITY", "OBJECT-IDENTITY",
        "NOTIFICATION-TYPE", "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE", "AGENT-CAPABILITIES",
        "IDENTIFIER", "MACRO", "TRAP-TYPE");

    /** A definition read from a MIB, before its OID is known. */
    static class Def {
        /**
         * Named by parse and, for OBJECT-TYPE, given its syntax; build fills in its OID.
         */
        MibTreeNode node;
        /** null for an OID that starts with a number */
        String parent;
        /**
         * Numbers from the value braces, in order: for { iso org(3) dod(6) 1 } this holds 3, 6, 1
         * and parent holds iso.
         */
        ArrayList<Long> sub = new ArrayList<>();
        /**
         * Line of the defined name, reported when its parent fails to resolve.
         */
        int line;
    }

    public static void loadMib(String fileName, String mibName) throws IOException, MibParseException {
        loadMib(fileName, false, mibName);
    }

    /**
     * @param fileName      a file, a URL, or the name of a MIB that ships in the jar
     * @param forceToReload reload the set when it is loaded already
     * @param mibName       the set's name; the module's name when null
     */
    public static void loadMib(String fileName, boolean forceToReload, String mibName)
        throws IOException, MibParseException {
        // A single file goes through load in strict mode, so any unknown construct or unresolved
        // parent throws.
        load(new String[]{fileName}, forceToReload, false, mibName);
    }

    /**
     * Loads the files as one set. Names defined in any of them, or in sets loaded before, resolve.
     *
     * @param ignoreErrors pass over what can't be parsed, else throw MibParseException
     */
    public static void loadMibs(String[] fileNames, boolean ignoreErrors, String mibName)
        throws IOException, MibParseException {
        // Never forces a reload, so a set already loaded under the name stays as it is.
        load(fileNames, false, ignoreErrors, mibName);
    }

    static synchronized void load(String[] fileNames, boolean force, boolean ignoreErrors, String mibName)
        throws IOException, MibParseException {
        // The definitions of every file go into one list before a single build, so a name defined
        // in one file resolves in another whatever the file order.
        ArrayList<Def> defs = new ArrayList<>();
        ArrayList<String> modules = new ArrayList<>();
        for (String file : fileNames) {
            try {
                // An IOException is not caught here; it ends the load even when ignoreErrors is
                // true.
                defs.addAll(parse(file, !ignoreErrors, modules));
            } catch (MibParseException e) {
                if (!ignoreErrors) {
                    throw e;
                }
                Logger.warn(file + ": " + e.getMessage());
            }
        }
        // The set name is mibName, else the first module name any file declared, else the first
        // file name as given.
        String name = mibName != null ? mibName : modules.isEmpty() ? fileNames[0] : modules.get(0);
        // Without force an existing set is kept. With force, put replaces its tree but keeps its
        // place in the LinkedHashMap order, so find still searches it at the same position.
        if (force || !loaded.containsKey(name)) {
            loaded.put(name, build(name, defs, !ignoreErrors));
        }
    }

    public static synchronized void unloadMib(String mibName) {
        loaded.remove(mibName);
    }

    /** Loads MIB-II (RFC1213-MIB), which ships in the jar. */
    public static void loadMib2() {
        try {
            // Loaded under its module name, since mibName is null; a checked failure becomes
            // IllegalStateException, so callers need not declare it.
            loadMib("RFC1213-MIB", null);
        } catch (IOException | MibParseException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MibTreeNode parseMib(String mibName) throws IOException, MibParseException {
        return parseMib(mibName, false);
    }

    /**
     * @return the module's tree, not loaded
     */
    public static MibTreeNode parseMib(String mibName, boolean strict) throws IOException, MibParseException {
        ArrayList<String> modules = new ArrayList<>();
        // The tree is named after the first module in the source and is not put in the registry,
        // though parents may still resolve against the loaded sets.
        List<Def> defs = parse(mibName, strict, modules);
        return build(modules.get(0), defs, strict);
    }

    /**
     * @return a tree for each file, none for a file passed over
     */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] fileNames, boolean ignoreErrors)
        throws IOException, MibParseException {
        // Each file is parsed and built alone, so a name defined in one file does not resolve in
        // another. With ignoreErrors the parse is lenient and unresolved parents are dropped; a
        // file that still throws is left out of the array.
        ArrayList<MibTreeNode> trees = new ArrayList<>();
        for (String file : fileNames) {
            try {
                trees.add(parseMib(file, !ignoreErrors));
            } catch (MibParseException e) {
                if (!ignoreErrors) {
                    throw e;
                }
            }
        }
        return trees.toArray(new MibTreeNode[0]);
    }

    /**
     * @param name       a node name, with or without instance sub-identifiers: "sysName", "sysName.0"
     * @param mibVersion the set to look in, null for all
     * @return null when no loaded set holds the name
     */
    public static SnmpOID lookupOID(String name, String mibVersion) {
        // Only the part before the first dot is matched against node names, and the rest is
        // appended to that node's OID: sysName.0, with sysName at 1.3.6.1.2.1.1.5, gives
        // 1.3.6.1.2.1.1.5.0.
        int dot = name.indexOf('.');
        String nodeName = dot < 0 ? name : name.substring(0, dot);
        // Set roots are never tested, only their descendants, so a set's own name is not found.
        MibTreeNode node = find(mibVersion, n -> n.getName().equals(nodeName));
        if (node == null) {
            return null;
        }
        return dot < 0 ? node.getOID() : new SnmpOID(node.getOID() + name.substring(dot));
    }

    /**
     * @param exact true: the name of the node with exactly this OID; false: the name of the
     *              nearest node above it, followed by the rest of the OID
     * @return null when no node is found
     */
    public static String translateOID(String numericOID, boolean exact) {
        SnmpOID oid = new SnmpOID(numericOID);
        // Tries the whole OID first, then ever shorter prefixes down to one sub-identifier. With
        // exact false, 1.3.6.1.2.1.1.5.0 finds no node at full length, then finds sysName at
        // eight, and yields sysName.0.
        for (int len = oid.value.length; len > 0; len--) {
            SnmpOID prefix = new SnmpOID(Arrays.copyOf(oid.value, len));
            MibTreeNode node = find(null, n -> n.getOID().equals(prefix));
            if (node != null) {
                // The prefix's string form is a leading part of the full string form, so the cut
                // leaves the remaining dotted sub-identifiers, or nothing for an exact match.
                return node.getName() + oid.toString().substring(prefix.toString().length());
            }
            if (exact) {
                break;
            }
        }
        return null;
    }

    /**
     * @return the first node, in the set mibVersion or in any set for null, that passes the test
     */
    public static synchronized MibTreeNode find(String mibVersion, Predicate<MibTreeNode> test) {
        // Searches sets in load order and returns the first hit, so when two sets define the same
        // name the set loaded earlier wins.
        for (String set : loaded.keySet()) {
            MibTreeNode node = mibVersion == null || mibVersion.equals(set) ? findIn(loaded.get(set), test) : null;
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    static MibTreeNode findIn(CTreeNode parent, Predicate<MibTreeNode> test) {
        for (CTreeNode c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            // Depth-first, testing a node before its children, with siblings added lowest OID
            // first. Every child is cast to MibTreeNode, so a tree passed in must hold only those.
            MibTreeNode node = test.test((MibTreeNode) c) ? (MibTreeNode) c : findIn(c, test);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Gives each definition its OID and builds the tree. A definition whose parent does not resolve
     * is passed over, or in strict mode throws.
     */
    static MibTreeNode build(String rootName, List<Def> defs, boolean strict) throws MibParseException {
        HashMap<String, Def> byName = new HashMap<>();
        ArrayList<Def> todo = new ArrayList<>(defs);
        ArrayList<Def> done = new ArrayList<>();
        // Repeats passes until one resolves nothing, so definitions may come in any order. If a
        // child precedes its parent in the list, the first pass resolves the parent and the second
        // pass the child.
        for (boolean progress = true; progress; ) {
            progress = false;
            for (Iterator<Def> i = todo.iterator(); i.hasNext(); ) {
                Def d = i.next();
                // The parent's OID is looked up in this order: no prefix for a numeric start, then
                // this build's own definitions, then the base SMI roots, then every loaded set. A
                // definition here that reuses a root name such as internet shadows the root entry.
                Object parent = d.parent == null ? "" : byName.containsKey(d.parent) ? byName.get(d.parent).node.getOID()
                    : roots.containsKey(d.parent) ? roots.get(d.parent) : lookupOID(d.parent, null);
                if (parent != null) {
                    // For { mib-2 1 } the prefix 1.3.6.1.2.1 plus sub-identifier 1 gives
                    // 1.3.6.1.2.1.1; with a numeric start the string begins with a dot, which the
                    // SnmpOID string constructor's doc allows.
                    StringBuilder oid = new StringBuilder(parent.toString());
                    for (Long s : d.sub) {
                        oid.append('.').append(s);
                    }
                    d.node.setOID(new SnmpOID(oid.toString()));
                    // A later definition with the same name replaces the earlier one here, and
                    // children resolved after that hang under the later one.
                    byName.put(d.node.getName(), d);
                    done.add(d);
                    i.remove();
                    progress = true;
                }
            }
        }
        // Only the first unresolved definition is reported; without strict, every unresolved one
        // is left out of the tree without notice.
        if (strict && !todo.isEmpty()) {
            Def d = todo.get(0);
            throw new MibParseException(d.parent + ", the parent of " + d.node.getName() + ", does not resolve", d.line);
        }
        // Sorting by OID adds siblings in OID order, and a parent sorts before its children
        // because its OID is a prefix of theirs.
        done.sort((x, y) -> x.node.getOID().compareTo(y.node.getOID()));
        MibTreeNode root = new MibTreeNode(rootName, new SnmpOID(""), null);
        for (Def d : done) {
            // A parent that came from the roots or from another set, or a numeric start, is not in
            // byName, so such a node hangs directly under the new root.
            Def parent = byName.get(d.parent);
            (parent != null ? parent.node : root).add(d.node);
        }
        return root;
    }

    /**
     * Reads the definitions of each module in the source. Unknown constructs are passed over, or in
     * strict mode throw; a source without a whole module throws.
     */
    static List<Def> parse(String source, boolean strict, List<String> modules) throws IOException, MibParseException {
        // tokenize fills t and lines in step, so lines.get(n) is the source line of token n.
        ArrayList<String> t = new ArrayList<>();
        ArrayList<Integer> lines = new ArrayList<>();
        tokenize(read(source), t, lines);
        ArrayList<Def> defs = new ArrayList<>();
        int i = 0;
        try {
            while (i < t.size()) {
                // A module starts with its name followed by DEFINITIONS; reading t.get(i + 1) past
                // the end becomes a MibParseException through the catch below.
                if (!t.get(i + 1).equals("DEFINITIONS")) {
                    throw new MibParseException("No module header", lines.get(i));
                }
                modules.add(t.get(i));
                // Everything up to and including BEGIN is skipped.
                i = after(t, "BEGIN", i);
                while (true) {
                    // Skips an IMPORTS or EXPORTS clause up to its closing semicolon; imported
                    // names are not recorded and resolve later through the roots and the loaded
                    // sets.
                    if (t.get(i).equals("IMPORTS") || t.get(i).equals("EXPORTS")) {
                        i = after(t, ";", i);
                    }
                    // k moves to the next assignment operator or to the module's END, whichever
                    // comes first.
                    int k = i;
                    while (!t.get(k).equals("::=") && !t.get(k).equals("END")) {
                        k++;
                    }
                    if (t.get(k).equals("END")) {
                        i = k + 1;
                        break;
                    }
                    // the macro of the definition: the last before ::=, where OBJECT IDENTIFIER ends the header
                    int j = k - 1;
                    // Scans back no further than i; if no macro token is found, j stops at i and
                    // t.get(i) is taken as the macro. In foo OBJECT-TYPE SYNTAX OBJECT IDENTIFIER
                    // ... ::= the scan passes that IDENTIFIER and stops at OBJECT-TYPE.
                    while (j > i && !(MACROS.contains(t.get(j)) && (j == k - 1 || !t.get(j).equals("IDENTIFIER")))) {
                        j--;
                    }
                    String macro = t.get(j);
                    if (macro.equals("MACRO")) {
                        // A macro definition runs to its own END, which is skipped so it is not
                        // taken for the module's END.
                        i = after(t, "END", k);
                    } else if (macro.equals("TRAP-TYPE")) {
                        // Skips ::= and the single trap number, so TRAP-TYPE definitions add no
                        // node.
                        i = k + 2;
                    } else if (MACROS.contains(macro) && t.get(k + 1).equals("{")
                        && (macro.equals("IDENTIFIER") ? t.get(j - 1).equals("OBJECT") && j - 2 >= i : j - 1 >= i)) {
                        // Reached only when the value starts with a brace and a name precedes the
                        // macro within this assignment, two tokens back for OBJECT IDENTIFIER.
                        Def d = new Def();
                        int nameAt = macro.equals("IDENTIFIER") ? j - 2 : j - 1;
                        d.line = lines.get(nameAt);
                        String syntax = null;
                        // indexOf gives -1 when the header has no SYNTAX, which makes s = j - 1
                        // and fails the s >= j test.
                        int s = t.subList(j, k).indexOf("SYNTAX") + j;
                        if (macro.equals("OBJECT-TYPE") && s >= j) {
                            syntax = "";
                            // Joins syntax tokens until a constraint, a named-number list or the
                            // access clause: SYNTAX INTEGER { up(1) } yields INTEGER, and SYNTAX
                            // SEQUENCE OF IfEntry yields SEQUENCE OF IfEntry.
                            for (s++; !Arrays.asList("{", "(", "UNITS", "ACCESS", "MAX-ACCESS").contains(t.get(s)); s++) {
                                syntax += (syntax.isEmpty() ? "" : " ") + t.get(s);
                            }
                        }
                        d.node = new MibTreeNode(t.get(nameAt), null, syntax);
                        // Reads the value up to the closing brace. The first token, if not
                        // numeric, is the parent, and every token that xb.isDigit accepts adds a
                        // sub-identifier, so named numbers like org(3) contribute 3.
                        for (i = k + 2; !t.get(i).equals("}"); i++) {
                            if (xb.isDigit(t.get(i))) {
                                d.sub.add(Long.parseLong(t.get(i)));
                            } else if (i == k + 2) {
                                d.parent = t.get(i);
                            }
                        }
                        // Steps past the closing brace.
                        i++;
                        defs.add(d);
                    } else if (Character.isUpperCase(t.get(k - 1).charAt(0))) {
                        // Only the ::= is skipped; the type body's tokens are passed over by the
                        // next search for ::= or END.
                        i = k + 1; // a type assignment
                    } else if (strict) {
                        throw new MibParseException("Unknown construct " + t.get(k - 1), lines.get(k - 1));
                    } else {
                        // Lenient mode skips just the ::= and goes on with the next assignment.
                        i = k + 1;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Any read past the last token, from get or from after, ends here; the error carries
            // the last token's line, or 0 for a source with no tokens.
            throw new MibParseException("Unexpected end of " + source, lines.isEmpty() ? 0 : lines.get(lines.size() - 1));
        }
        return defs;
    }

    /**
     * @return the index after the first token from index from on
     * @throws IndexOutOfBoundsException when there is none
     */
    static int after(List<String> t, String token, int from) {
        // The result is one past the match: after(t, BEGIN, 0) with BEGIN at index 2 returns 3.
        int at = t.subList(from, t.size()).indexOf(token);
        if (at < 0) {
            throw new IndexOutOfBoundsException(token);
        }
        return from + at + 1;
    }

    /**
     * Splits MIB text into tokens: names and numbers, quoted strings, "::=", "..", and single
     * characters. Comments run from "--" to the end of the line or to the next "--".
     */
    static void tokenize(String s, List<String> tokens, List<Integer> lines) {
        // Only newlines in whitespace and inside quoted strings advance the line count.
        int line = 1;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                line += c == '\n' ? 1 : 0;
                i++;
                continue;
            }
            if (s.startsWith("--", i)) {
                // A comment ends at the next -- on the same line, else at the end of the line, and
                // the newline is left to be counted as whitespace. In a -- note -- b, both a and b
                // become tokens.
                int eol = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
                int close = s.indexOf("--", i + 2);
                i = close >= 0 && close < eol ? close + 2 : eol;
                continue;
            }
            if (c == '"') {
                // A quoted string is one token, both quotes included; an unclosed quote runs to
                // the end of the text.
                i = s.indexOf('"', i + 1) < 0 ? s.length() : s.indexOf('"', i + 1) + 1;
            } else if (s.startsWith("::=", i)) {
                i += 3;
            } else if (s.startsWith("..", i)) {
                i += 2;
            } else if (Character.isLetterOrDigit(c)) {
                // Names and numbers take letters, digits, underscores and single hyphens, so mib-2
                // is one token while foo--x stops before the comment.
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                    || s.charAt(i) == '-' && !s.startsWith("--", i))) {
                    i++;
                }
            } else {
                // Any other character, such as a brace or a parenthesis, is a token of its own.
                i++;
            }
            String token = s.substring(start, i);
            tokens.add(token);
            lines.add(line);
            // Adds the newlines inside a multi-line quoted string, so the next token's line stays
            // right.
            line += token.length() - token.replace("\n", "").length();
        }
    }

    /**
     * @param name a file, a URL, or a MIB that ships in the jar under /mibs
     */
    static String read(String name) throws IOException {
        // Tried in order: an existing file, a URL when :/ appears after the first character, else
        // the resource /mibs/name on the class path.
        InputStream in = new File(name).exists() ? new FileInputStream(name)
            : name.indexOf(":/") > 0 ? new URL(name).openStream() : MibUtil.class.getResourceAsStream("/mibs/" + name);
        // getResourceAsStream gives null for a missing resource, which is reported as
        // FileNotFoundException.
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        // The whole text is decoded as UTF-8.
        return out.toString("UTF-8");
    }
}
