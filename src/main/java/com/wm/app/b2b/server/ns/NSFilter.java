/*
 * Builds a filter from a "filter" IData whose entries hold regular expressions and a node type,
 * and applies it to dependency results. filter() checks the type first; for namespace nodes every
 * non-null pattern must then hit, while DSP path strings face only the package pattern and can be
 * dropped altogether. The package pattern and the nsnames alternatives must match the whole text;
 * the other patterns need only a match somewhere in it. securityFilter is separate and hides nodes
 * of the WmRoot package.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.regex.PatternException;
import com.wm.util.regex.is.Matcher;
import com.wm.util.regex.is.Pattern;

import java.util.ArrayList;

public class NSFilter implements DependencyManager.Filter {

    /**
     * Keys read from the nested "filter" IData by create(IData).
     */
    public static final String KEY_FILTER = "filter";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_INTERFACE = "interface";
    public static final String KEY_SERVICE = "service";
    public static final String KEY_NSNAME = "nsname";
    public static final String KEY_TYPE = "type";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_NSNAMES = "nsnames";

    /**
     * Accepted values for the "type" key; typeFilter compares them exactly.
     */
    public static final String TYPE_SERVICE = "service";
    public static final String TYPE_FLOW = "service_flow";
    public static final String TYPE_JAVA = "service_java";
    public static final String TYPE_RECORD = "record";
    public static final String TYPE_SPEC = "specification";

    Pattern pkgPattern;
    Pattern ifcPattern;
    Pattern svcPattern;
    Pattern nsPattern;
    /**
     * Alternative full-name patterns: a node passes when any one of them matches its whole NSName.
     * Null means the check is skipped.
     */
    Pattern[] nsPatterns;
    Pattern comPattern;
    String type;
    /**
     * When set, filter() drops every DSP path string whatever the patterns.
     */
    boolean filterOutDSP = false;

    /**
     * Leaves nsPatterns null; create() uses it for a filter with no criteria.
     */
    NSFilter(Pattern pkgPattern, Pattern ifcPattern, Pattern svcPattern, Pattern nsPattern, Pattern comPattern,
            String type) {
        this.pkgPattern = pkgPattern;
        this.ifcPattern = ifcPattern;
        this.svcPattern = svcPattern;
        this.nsPattern = nsPattern;
        this.comPattern = comPattern;
        this.type = type;
        nsPatterns = null;
    }

    NSFilter(Pattern pkgPattern, Pattern ifcPattern, Pattern svcPattern, Pattern nsPattern, Pattern[] nsPatterns,
            Pattern comPattern, String type) {
        this.pkgPattern = pkgPattern;
        this.ifcPattern = ifcPattern;
        this.svcPattern = svcPattern;
        this.nsPatterns = nsPatterns;
        this.nsPattern = nsPattern;
        this.comPattern = comPattern;
        this.type = type;
    }

    /**
     * Returns null when the input is null, has no "filter" entry, that entry is not an IData, or
     * every criterion is empty, so a non-null result always carries at least one criterion.
     */
    public static NSFilter create(IData input) throws Exception {
        if (input == null)
            return null;

        IDataCursor c = input.getCursor();
        if (!c.first(KEY_FILTER)) {
            c.destroy();
            return null;
        }

        Object pars = c.getValue();
        c.destroy();

        if (pars == null || !(pars instanceof IData))
            return null;

        c = ((IData) pars).getCursor();
        String pkgName = c.first(KEY_PACKAGE) ? (String) c.getValue() : null;
        String ifcName = c.first(KEY_INTERFACE) ? (String) c.getValue() : null;
        String svcName = c.first(KEY_SERVICE) ? (String) c.getValue() : null;
        String nsName = c.first(KEY_NSNAME) ? (String) c.getValue() : null;
        String[] nsNames = c.first(KEY_NSNAMES) ? (String[]) c.getValue() : null;
        String comment = c.first(KEY_COMMENT) ? (String) c.getValue() : null;
        String type = c.first(KEY_TYPE) ? (String) c.getValue() : null;
        // An empty type counts as no type, so it cannot reject every service and record.
        if (type != null && type.isEmpty())
            type = null;
        c.destroy();

        Pattern pkgPattern = createPattern(pkgName);
        Pattern ifcPattern = createPattern(ifcName);
        Pattern svcPattern = createPattern(svcName);
        Pattern nsPattern = createPattern(nsName);
        Pattern comPattern = createPattern(comment);

        ArrayList nsPatterns = new ArrayList();
        // Empty or null entries in nsnames yield null patterns and are skipped; if all are
        // skipped, the list stays null.
        if (nsNames != null && nsNames.length > 0) {
            for (int i = 0; i < nsNames.length; i++) {
                Pattern nsNamePattern = createPattern(nsNames[i]);
                if (nsNamePattern != null) {
                    nsPatterns.add(nsNamePattern);
                }
            }
        }
        Pattern[] nsPatternsList = null;
        if (!nsPatterns.isEmpty()) {
            nsPatternsList = (Pattern[]) nsPatterns.toArray(new Pattern[nsPatterns.size()]);
        }

        if (pkgPattern == null && ifcPattern == null && svcPattern == null && nsPattern == null && nsPatternsList == null
                && comPattern == null && type == null) {
            return null;
        } else {
            return new NSFilter(pkgPattern, ifcPattern, svcPattern, nsPattern, nsPatternsList, comPattern, type);
        }
    }

    /**
     * With no criteria, filter() keeps every node and DSP path until setFilterOutDSP(true) is
     * called.
     */
    public static NSFilter create() {
        return new NSFilter(null, null, null, null, null, null);
    }

    public void setFilterOutDSP(boolean b) {
        filterOutDSP = b;
    }

    /**
     * Null or empty text means "no criterion". Invalid regular expressions are reported as an
     * NSException naming the pattern text.
     */
    private static Pattern createPattern(String name) throws Exception {
        if (name == null || name.isEmpty()) {
            return null;
        } else {
            try {
                return Pattern.compile(name);
            } catch (PatternException pse) {
                throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NOT_WELL_FORMED, "", name);
            }
        }
    }

    @Override
    public Object filter(Object node) {
        if (typeFilter(node) == null)
            return null;

        if (node instanceof NSNode) {
            NSNode nsNode = (NSNode) node;
            // Skipped for nodes without a package. matches() needs the whole name, so "Wm.*"
            // passes WmRoot but "Root" does not.
            if (pkgPattern != null && nsNode.getPackage() != null) {
                String pkgName = nsNode.getPackage().getName();
                Matcher matcher = pkgPattern.matcher(pkgName);
                if (!matcher.matches())
                    return null;
            }

            if (ifcPattern != null) {
                String ifcName = nsNode.getNSName().getInterfaceName().toString();
                Matcher matcher = ifcPattern.matcher(ifcName);
                // find() accepts a match anywhere, so "util" passes an interface named pub.utils.
                if (!matcher.find())
                    return null;
            }

            if (svcPattern != null) {
                String svcName = nsNode.getNSName().getNodeName().toString();
                Matcher matcher = svcPattern.matcher(svcName);
                if (!matcher.find())
                    return null;
            }

            if (nsPattern != null) {
                String nsName = nsNode.getNSName().toString();
                Matcher matcher = nsPattern.matcher(nsName);
                if (!matcher.find())
                    return null;
            }

            if (nsPatterns != null && nsPatterns.length > 0) {
                String nsName = nsNode.getNSName().toString();
                boolean found = false;
                for (int i = 0; i < nsPatterns.length; i++) {
                    Matcher matcher = nsPatterns[i].matcher(nsName);
                    if (matcher.matches()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return null;
                }
            }

            if (comPattern != null) {
                String comment = nsNode.getComment();
                Matcher matcher = comPattern.matcher(comment);
                if (!matcher.find())
                    return null;
            }
        } else if (node instanceof String && DSPRef.isDSP((String) node)) {
            if (filterOutDSP) {
                return null;
            }
            if (pkgPattern != null) {
                Matcher matcher = pkgPattern.matcher((String) node);
                if (!matcher.find())
                    return null;
            }
        }

        // Objects that are neither namespace nodes nor DSP paths pass every check.
        return node;
    }

    @Override
    public Object securityFilter(Object node) {
        if (node instanceof NSNode) {
            NSNode nsNode = (NSNode) node;
            String pkgName = nsNode.getPackage() == null ? null : nsNode.getPackage().getName();
            if ("WmRoot".equals(pkgName)) {
                return null;
            }
            return node;
        }
        return node;
    }

    /**
     * "service" accepts any service, and the flow, java and specification values accept only
     * services of that kind; "record" accepts only records. Other node kinds pass whatever the
     * type, while an unrecognised type rejects every service and record.
     */
    private Object typeFilter(Object node) {
        if (type == null)
            return node;

        if (node instanceof NSService) {
            NSService svc = (NSService) node;
            if (TYPE_SERVICE.equals(type)) {
                return node;
            } else if (TYPE_FLOW.equals(type) && svc.getServiceType().isFlowService()) {
                return node;
            } else if (TYPE_JAVA.equals(type) && svc.getServiceType().isJavaService()) {
                return node;
            } else if (TYPE_SPEC.equals(type) && svc.getServiceType().isSpecService()) {
                return node;
            } else {
                return null;
            }
        } else if (node instanceof NSRecord) {
            if (TYPE_RECORD.equals(type)) {
                return node;
            } else {
                return null;
            }
        }

        return node;
    }

}
