/*
 * Supplies the message table for security and administration audit events as a ResourceBundle. The
 * public String constants are lookup keys, and the contents array pairs keys with English
 * templates whose {0}, {1} markers are filled by position from the caller's arguments. A caller
 * passes a constant to getString, and ListResourceBundle obtains the pairs through getContents and
 * answers by exact key match. Apart from SECURITY_ACTIONS_TO_AUDIT, whose key is its own name and
 * whose value lists audit category names, the keys are decimal strings that do not follow the
 * constant names, so a key must be read from its declaration.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Only getContents is overridden, so key lookup, caching and parent fallback all come from
 * ListResourceBundle. The class name carries no locale suffix, so ResourceBundle.getBundle treats
 * it as the base bundle of the com.wm.resources.SecurityMsgBundle family, the root of the parent
 * chain of any locale variant. A key with no row in contents is not found here, and getString then
 * throws MissingResourceException for it.
 */
public class SecurityMsgBundle extends ListResourceBundle {

	/**
	 * Keys are matched as exact strings, so "0" and "00" would be different keys. A new constant
	 * needs a digit string that no other constant here uses, because two names holding one value
	 * resolve to the same message. AUTH001's message takes one argument, the user name or names,
	 * in {0}.
	 */
	static public final String AUTH001 = "0";
	/**
	 * Each of these fields is a compile-time constant, so javac copies the literal into every
	 * class that reads it. A changed key value reaches a caller only after that caller is
	 * recompiled.
	 */
	static public final String AUTH002 = "1";
	/**
	 * AUTH003's message states its rule as plain text, names with non-ASCII characters, and takes
	 * only the rejected names as {0}.
	 */
	static public final String AUTH003 = "2";
	static public final String AUTH004 = "3";
	static public final String AUTH005 = "4";
	/**
	 * AUTH006's message has no placeholder, and MessageFormat ignores arguments that no
	 * placeholder refers to, so a caller may pass none.
	 */
	static public final String AUTH006 = "5";
	static public final String AUTH007 = "6";
	static public final String AUTH008 = "7";
	static public final String AUTH009 = "8";
	static public final String AUTH010 = "9";
	/**
	 * AUTH011 takes three arguments in this order: the user, the groups associated, the groups
	 * removed. MessageFormat only substitutes by index, so swapping the last two would report
	 * additions as removals without any error.
	 */
	static public final String AUTH011 = "10";
	static public final String AUTH012 = "11";
	static public final String AUTH013 = "12";
	static public final String AUTH014 = "13";
	static public final String AUTH015 = "14";
	static public final String AUTH016 = "15";
	/**
	 * AUTH017 mirrors AUTH011 for a group: {0} the group, {1} the users associated, {2} the users
	 * removed.
	 */
	static public final String AUTH017 = "16";
	/**
	 * AUTH018 reads "user {0} is now {1}", so {1} carries the new state as the caller words it;
	 * the arguments ("u1", "disabled") give "Integration Server user u1 is now disabled."
	 */
	static public final String AUTH018 = "17";
	static public final String AUTH019 = "18";
	static public final String AUTH020 = "19";
	/**
	 * The digits in a name are not a reliable key: AUTH001 through AUTH020 map to "0" through
	 * "19", one below the suffix, while AUTH021 through AUTH039 map to the same number as the
	 * suffix.
	 */
	static public final String AUTH021 = "21";
	static public final String AUTH022 = "22";
	/**
	 * AUTH023 takes {0} the group and {1} a reason supplied by the caller. With MessageFormat, an
	 * argument that is neither a Number, a Date nor a String prints through its toString, so an
	 * exception passed as {1} shows its class name and message.
	 */
	static public final String AUTH023 = "23";
	static public final String AUTH025 = "25";
	static public final String AUTH026 = "26";
	static public final String AUTH027 = "27";
	static public final String AUTH028 = "28";
	static public final String AUTH029 = "29";
	/**
	 * AUTH030 follows the same user-then-reason order as AUTH023, with the user in {0}.
	 */
	static public final String AUTH030 = "30";
	static public final String AUTH031 = "31";
	/**
	 * AUTH032 reports both halves of one change in a single message: users enabled in {0}, users
	 * disabled in {1}.
	 */
	static public final String AUTH032 = "32";
	static public final String AUTH033 = "33";
	static public final String AUTH034 = "34";
	static public final String AUTH035 = "35";
	static public final String AUTH036 = "36";
	static public final String AUTH037 = "37";
	static public final String AUTH038 = "38";
	static public final String AUTH039 = "39";
	/**
	 * AUTH040 maps to "126", not "40"; "40" is SVC001's key. Looking up "40" while expecting a
	 * user message returns the flow-service text instead, so pass the constant rather than a
	 * hand-written number.
	 */
	static public final String AUTH040 = "126";
	/**
	 * AUTH041 takes the user, then the groups added, then the groups removed; AUTH042 takes the
	 * group, then the users added, then the users removed.
	 */
	static public final String AUTH041 = "127";
	static public final String AUTH042 = "128";
	/**
	 * AUTH043 and AUTH044 share one argument order: {0} user, {1} port, {2} the origin after
	 * "from". With MessageFormat a port passed as an Integer is number-formatted, so 5555 prints
	 * as "5,555" under an English locale, while the String "5555" prints unchanged.
	 */
	static public final String AUTH043 = "150";
	static public final String AUTH044 = "151";
	/**
	 * AUTH045 takes three arguments: {0} the ACL, {1} the new allowed list, {2} the new deny list.
	 */
	static public final String AUTH045 = "155";
	/**
	 * AUTH046 and AUTH047 differ only by the user. AUTH046 takes {0} port and {1} session ID,
	 * while AUTH047 puts the user first and moves port and session ID to {1} and {2}.
	 */
	static public final String AUTH046 = "225";
	static public final String AUTH047 = "226";
	/**
	 * AUTH048 takes the user first and the service second, with no space after "service:" in the
	 * template.
	 */
	static public final String AUTH048 = "229";
	static public final String AUTH049 = "230";
	/**
	 * AUTH050 takes {0} service, {1} port and {2} the gateway the call came through.
	 */
	static public final String AUTH050 = "231";
	/**
	 * AUTH051 and AUTH052 describe the rejection in fixed text and carry only the affected user
	 * names in {0}.
	 */
	static public final String AUTH051 = "298";
	static public final String AUTH052 = "299";
	static public final String AUTH053 = "300";
	/**
	 * AUTH054 takes four arguments: {0} user, {1} port, {2} client, {3} gateway, one more than
	 * AUTH043 because it also names the gateway.
	 */
	static public final String AUTH054 = "301";
	/**
	 * AUTH055 takes only the user names; the empty-password reason is fixed text.
	 */
	static public final String AUTH055 = "353";
	/**
	 * AUTH056 reports that the users were not added, while AUTH057 only warns and implies the add
	 * went ahead; both carry the user list as {0}.
	 */
	static public final String AUTH056 = "354";
	static public final String AUTH057 = "360";
	/**
	 * The 256 in AUTH058 and AUTH059, as in AUTH060 and AUTH061, is literal text rather than a
	 * placeholder; only the rejected names go in {0}.
	 */
	static public final String AUTH058 = "369";
	static public final String AUTH059 = "370";
	static public final String AUTH060 = "371";
	static public final String AUTH061 = "372";
	/**
	 * AUTH062 through AUTH068 reject an add and take the policy value first and the users second.
	 * With the arguments ("8", "u1"), AUTH062 prints "Minimum length for password must be 8,
	 * User(s) u1 not added."
	 */
	static public final String AUTH062 = "377";
	static public final String AUTH063 = "378";
	static public final String AUTH064 = "379";
	static public final String AUTH065 = "380";
	static public final String AUTH066 = "381";
	static public final String AUTH067 = "382";
	static public final String AUTH068 = "383";
	/**
	 * AUTH069 through AUTH075 are warnings and reverse that order: users in {0}, policy value in
	 * {1}. With ("u1", "8"), AUTH069 prints "Warning: Minimum length of password for user(s) u1
	 * must be 8."; passing arguments in the AUTH062 order here would swap the two in the text.
	 */
	static public final String AUTH069 = "384";
	static public final String AUTH070 = "385";
	static public final String AUTH071 = "386";
	static public final String AUTH072 = "387";
	static public final String AUTH073 = "388";
	static public final String AUTH074 = "389";
	static public final String AUTH075 = "390";
	/**
	 * AUTH076 takes the users as {0} and, as {1}, the number of earlier passwords the new one was
	 * checked against.
	 */
	static public final String AUTH076 = "391";
	/**
	 * AUTH077 through AUTH083 match AUTH062 through AUTH068 word for word except for "not
	 * updated", and keep the value-then-users order. AUTH084 takes the password-history count as
	 * {0} and the users as {1}.
	 */
	static public final String AUTH077 = "392";
	static public final String AUTH078 = "393";
	static public final String AUTH079 = "394";
	static public final String AUTH080 = "395";
	static public final String AUTH081 = "396";
	static public final String AUTH082 = "397";
	static public final String AUTH083 = "398";
	static public final String AUTH084 = "399";
	/**
	 * In AUTH085, {1} is the interval printed before "days". An Integer 90 prints as "90", but
	 * under MessageFormat a value of 1000 or more gains a grouping separator, as in "1,000".
	 */
	static public final String AUTH085 = "400";
	/**
	 * AUTH086 and AUTH087 both take the user as {0} and a free-form detail text as {1}.
	 */
	static public final String AUTH086 = "401";
	static public final String AUTH087 = "402";
	static public final String AUTH088 = "403";
	/**
	 * AUTH089 takes user, port and origin; AUTH090 takes service, port and source, so the first
	 * argument differs in meaning between the two.
	 */
	static public final String AUTH089 = "411";
	static public final String AUTH090 = "412";
	/**
	 * AUTH091's text names the login service literally; only the unexpected variables go in {0}.
	 */
	static public final String AUTH091 = "417";
	static public final String AUTH092 = "418";
	/**
	 * AUTH092 and AUTH093 each take just the user, with login and logout told apart only by the
	 * key.
	 */
	static public final String AUTH093 = "419";
	/**
	 * AUTH094 takes the locked user as its single argument.
	 */
	static public final String AUTH094 = "420";

	/**
	 * SVC001 through SVC016 use the contiguous keys "40" to "55". The creation and deletion
	 * messages take {0} the element name and {1} the package.
	 */
	static public final String SVC001 = "40";
	static public final String SVC002 = "41";
	static public final String SVC003 = "42";
	static public final String SVC004 = "43";
	static public final String SVC005 = "44";
	static public final String SVC006 = "45";
	/**
	 * SVC007 through SVC010 take the ACL name first and the service second; SVC056 through SVC059
	 * use the same order for a node.
	 */
	static public final String SVC007 = "46";
	static public final String SVC008 = "47";
	static public final String SVC009 = "48";
	static public final String SVC010 = "49";
	/**
	 * SVC011 and SVC012 take only the service; the success and failure cases differ only by key.
	 */
	static public final String SVC011 = "50";
	static public final String SVC012 = "51";
	/**
	 * SVC013 puts the prefetch level first and the service second, whereas SVC014 puts the service
	 * first and the reason second, so the two related messages do not share an argument order.
	 */
	static public final String SVC013 = "52";
	static public final String SVC014 = "53";
	/**
	 * SVC015 takes the node, and SVC016 adds the reason as {1}.
	 */
	static public final String SVC015 = "54";
	static public final String SVC016 = "55";

	/**
	 * SVC017 through SVC022 use keys "110" to "115". SVC017 takes the attribute value first and
	 * the service second, while SVC022 takes the service first and the audit level second.
	 */
	static public final String SVC017 = "110";
	static public final String SVC018 = "111";
	static public final String SVC019 = "112";
	/**
	 * SVC020 takes the service first and the cache expiration time second.
	 */
	static public final String SVC020 = "113";
	static public final String SVC021 = "114";
	static public final String SVC022 = "115";

	/**
	 * SVC023 and SVC024 take just the package, and each covers two outcomes in one message:
	 * created or loaded, deleted or unloaded.
	 */
	static public final String SVC023 = "123";
	static public final String SVC024 = "124";
	/**
	 * SVC025 through SVC027 take the deleted element first and the package second.
	 */
	static public final String SVC025 = "199";
	static public final String SVC026 = "200";
	static public final String SVC027 = "201";
	/**
	 * SVC028 takes the expiration time first and the service second, the reverse of SVC020.
	 */
	static public final String SVC028 = "215";
	static public final String SVC029 = "216";
	static public final String SVC030 = "217";
	/**
	 * SVC031 and SVC032 take three arguments: the element, the package and the reason.
	 */
	static public final String SVC031 = "218";
	static public final String SVC032 = "219";
	/**
	 * SVC033 takes the service and the new audit logging value; SVC034 through SVC036 take only
	 * the service and state the setting as fixed text.
	 */
	static public final String SVC033 = "235";
	static public final String SVC034 = "236";
	static public final String SVC035 = "237";
	static public final String SVC036 = "238";
	/**
	 * SVC037 through SVC055 sit on the contiguous keys "271" to "289", one key per name in order,
	 * and each takes {0} the element name and {1} the package.
	 */
	static public final String SVC037 = "271";
	static public final String SVC038 = "272";
	static public final String SVC039 = "273";
	static public final String SVC040 = "274";
	static public final String SVC041 = "275";
	static public final String SVC042 = "276";
	static public final String SVC043 = "277";
	static public final String SVC044 = "278";
	static public final String SVC045 = "279";
	static public final String SVC046 = "280";
	static public final String SVC047 = "281";
	static public final String SVC048 = "282";
	static public final String SVC049 = "283";
	static public final String SVC050 = "284";
	static public final String SVC051 = "285";
	static public final String SVC052 = "286";
	static public final String SVC053 = "287";
	static public final String SVC054 = "288";
	static public final String SVC055 = "289";
	/**
	 * PKG008 is declared among the service constants because its key "290" falls between SVC055's
	 * "289" and SVC056's "291"; its message takes only the package.
	 */
	static public final String PKG008 = "290";
	/**
	 * The service numbering resumes at "291" here, after PKG008 took "290".
	 */
	static public final String SVC056 = "291";
	static public final String SVC057 = "292";
	static public final String SVC058 = "293";
	static public final String SVC059 = "294";
	/**
	 * SVC060 takes the XmlFormat value first and the service second.
	 */
	static public final String SVC060 = "315";
	/**
	 * SVC070 through SVC073 use keys "373" to "376", just below the AUTH keys that resume at
	 * "377".
	 */
	static public final String SVC070 = "373";
	static public final String SVC071 = "374";
    static public final String SVC072 = "375";
    static public final String SVC073 = "376";

	/**
	 * PORT001 has no placeholder, and PORT002 takes the listener as {0} and the failure text as
	 * {1}.
	 */
	static public final String PORT001 = "56";
	static public final String PORT002 = "57";
	static public final String PORT003 = "58";
	/**
	 * PORT004 fixes the limit of one diagnostic port in its text and takes where the existing one
	 * is as {0}.
	 */
	static public final String PORT004 = "59";
	/**
	 * PORT005 and PORT008 refuse deleting or disabling the primary listener; PORT065 and PORT066
	 * give the same refusals for the quiesce listener.
	 */
	static public final String PORT005 = "60";
	static public final String PORT006 = "61";
	static public final String PORT007 = "62";
	static public final String PORT008 = "63";
	static public final String PORT009 = "64";
	static public final String PORT010 = "65";
	static public final String PORT011 = "66";
	static public final String PORT012 = "67";
	/**
	 * PORT013 takes the new primary listener first and the old one second, the reverse of LDAP004
	 * to LDAP006, which put the old value first.
	 */
	static public final String PORT013 = "68";
	/**
	 * PORT014 takes only the port; the defaults it applies are described in fixed text.
	 */
	static public final String PORT014 = "69";
	static public final String PORT015 = "70";
	/**
	 * PORT016 and PORT017 take the folder or service first and the listener second.
	 */
	static public final String PORT016 = "71";
	static public final String PORT017 = "72";
	/**
	 * PORT018 and PORT019 take the hosts first and the listener second.
	 */
	static public final String PORT018 = "73";
	static public final String PORT019 = "74";
	static public final String PORT020 = "75";
	/**
	 * PORT021 and PORT022 take only the host, since they act on the global list rather than a
	 * listener; their keys jump to "97" after PORT020's "75".
	 */
	static public final String PORT021 = "97";
	static public final String PORT022 = "98";
	/**
	 * PORT023 and PORT024 take the hosts first and the listener second.
	 */
	static public final String PORT023 = "99";
	static public final String PORT024 = "100";
	/**
	 * PORT025 and PORT026 report a mode switch that also empties a list, while PORT027 and PORT028
	 * report the switch alone; all four take only the listener.
	 */
	static public final String PORT025 = "101";
	static public final String PORT026 = "102";
	static public final String PORT027 = "103";
	static public final String PORT028 = "104";
	/**
	 * PORT029 through PORT031 take only the port; PORT032 and PORT033 take the folder or service
	 * first and the port second.
	 */
	static public final String PORT029 = "129";
	static public final String PORT030 = "130";
	static public final String PORT031 = "131";
	static public final String PORT032 = "132";
	static public final String PORT033 = "133";
	/**
	 * PORT034 takes the port, and PORT035 adds the reason as {1}.
	 */
	static public final String PORT034 = "146";
	static public final String PORT035 = "147";
	/**
	 * PORT036 and PORT037 take three arguments: the listener, the old value and the new value.
	 */
	static public final String PORT036 = "178";
	static public final String PORT037 = "179";
	/**
	 * PORT038 and PORT039 take the listener type as {0}, printed before "Listener", and the port
	 * as {1}.
	 */
	static public final String PORT038 = "180";
	static public final String PORT039 = "181";
	/**
	 * PORT040 puts {0} before "Access denied" and the disallowed connection after.
	 */
	static public final String PORT040 = "182";
	/**
	 * PORT042 and PORT043 take type, port, step and current delay. With ("HTTP", "5555", 50, 200)
	 * PORT042 prints "Increasing throttle delay for HTTP Listener on port 5555 by 50ms, current
	 * delay of 200ms."; the port as an Integer would print "5,555".
	 */
	static public final String PORT041 = "183";
	static public final String PORT042 = "184";
	static public final String PORT043 = "185";
	/**
	 * PORT044 takes type, port and the new delay, with "ms" appended in the template.
	 */
	static public final String PORT044 = "187";
	/**
	 * PORT045 and PORT046 follow the PORT042 layout with connection counts in place of delays;
	 * PORT047 takes type, port and the new count.
	 */
	static public final String PORT045 = "188";
	static public final String PORT046 = "189";
	static public final String PORT047 = "190";
	/**
	 * PORT048 joins {0} and {1} as host:port, so a port passed as the Integer 9443 would print as
	 * "9,443" under MessageFormat in an English locale; a String keeps "9443".
	 */
	static public final String PORT048 = "191";
	/**
	 * PORT049 and PORT050 take only the hosts, since they act on the global IP access list.
	 */
	static public final String PORT049 = "192";
	static public final String PORT050 = "193";
	/**
	 * PORT051 and PORT052 have no placeholder.
	 */
	static public final String PORT051 = "194";
	static public final String PORT052 = "195";
	/**
	 * PORT053 takes the port; PORT054 and PORT055 take the folder or service first and the port
	 * second.
	 */
	static public final String PORT053 = "196";
	static public final String PORT054 = "197";
	static public final String PORT055 = "198";
	/**
	 * PORT056 through PORT058 take the new value first and the listener second.
	 */
	static public final String PORT056 = "202";
	static public final String PORT057 = "203";
	static public final String PORT058 = "204";
	/**
	 * PORT059 and PORT060 take the size change first and the listener second; PORT061 takes the
	 * new maximum first.
	 */
	static public final String PORT059 = "212";
	static public final String PORT060 = "213";
	static public final String PORT061 = "214";
	/**
	 * PORT062 takes the listener and the failure text, like PORT002.
	 */
	static public final String PORT062 = "232";
	/**
	 * PORT063 and PORT064 have no placeholder.
	 */
	static public final String PORT063 = "239";
	static public final String PORT064 = "240";
	/**
	 * PORT065's key "499" is far from the other port keys; declaration order and numeric order
	 * have no effect on lookup, which matches keys only as strings.
	 */
	static public final String PORT065 = "499";
	static public final String PORT066 = "316";

	/**
	 * CERT001 and CERT002 have no placeholder.
	 */
	static public final String CERT001 = "76";
	static public final String CERT002 = "77";
	/**
	 * CERT003 takes only the rejected user name.
	 */
	static public final String CERT003 = "78";
	/**
	 * CERT004 and CERT005 have no placeholder; the missing field is named in fixed text.
	 */
	static public final String CERT004 = "79";
	static public final String CERT005 = "80";
	/**
	 * CERT006 takes the mapping first and the reason second.
	 */
	static public final String CERT006 = "81";
	static public final String CERT007 = "82";
	static public final String CERT008 = "83";
	static public final String CERT009 = "84";
	/**
	 * CERT010 takes two values that together identify the missing mapping; CERT011 takes the
	 * certificate.
	 */
	static public final String CERT010 = "85";
	static public final String CERT011 = "86";
	/**
	 * CERT012 takes the certificate and the error, whereas CERT014 takes only the certificate.
	 */
	static public final String CERT012 = "87";
	/**
	 * CERT013 takes subject, signer and serial number. A serial passed as a BigInteger is a
	 * Number, so MessageFormat formats it with grouping, and 1234567 prints as "1,234,567";
	 * passing its String form keeps the digits unbroken.
	 */
	static public final String CERT013 = "88";
	static public final String CERT014 = "89";
	/**
	 * CERT015 takes the certificate, the user and the usage; CERT016 takes the user, the
	 * certificate and the reason.
	 */
	static public final String CERT015 = "90";
	static public final String CERT016 = "91";
	/**
	 * CERT017 takes the certificate; CERT018 and CERT019 have no placeholder.
	 */
	static public final String CERT017 = "105";
	static public final String CERT018 = "106";
	static public final String CERT019 = "107";
	/**
	 * CERT020 takes the user and the issuer DN; CERT021 takes the reason.
	 */
	static public final String CERT020 = "108";
	static public final String CERT021 = "109";
	/**
	 * CERT022 has no placeholder.
	 */
	static public final String CERT022 = "227";

	/**
	 * PASS001 and PASS003 take the handle the password is stored for; PASS002 and PASS004 add the
	 * reason as {1}.
	 */
	static public final String PASS001 = "92";
	static public final String PASS002 = "93";
	static public final String PASS003 = "94";
	static public final String PASS004 = "95";
	static public final String PASS005 = "96";
	/**
	 * PASS006 and PASS010 have no placeholder; PASS007, PASS009 and PASS011 take only the reason,
	 * and PASS008 takes the new interval.
	 */
	static public final String PASS006 = "206";
	static public final String PASS007 = "207";
	static public final String PASS008 = "208";
	static public final String PASS009 = "209";
	static public final String PASS010 = "210";
	static public final String PASS011 = "211";
    /**
     * PASS013 is declared before PASS012 and has the higher key, "501" against "500"; neither
     * order matters to lookup. PASS013 takes the package and the reason.
     */
    static public final String PASS013 = "501";
	static public final String PASS012 = "500";

	// PACKAGE MESSAGES
	static public final String PKG001 = "116";
	/**
	 * PKG001 through PKG007 use keys "116" to "122", each taking only the package.
	 */
	static public final String PKG002 = "117";
	static public final String PKG003 = "118";
	static public final String PKG004 = "119";
	static public final String PKG005 = "120";
	static public final String PKG006 = "121";
	/**
	 * PKG006 and PKG007 are the resume and quiesce pair.
	 */
	static public final String PKG007 = "122";

	/**
	 * RSV001 and RSV002 take the alias and the remote server values; RSV003 takes only the alias.
	 */
	static public final String RSV001 = "134";
	static public final String RSV002 = "135";
	static public final String RSV003 = "136";

	/**
	 * WEP001 and WEP003 take the endpoint; WEP002 adds the transport and message details as {1}
	 * and {2}.
	 */
	static public final String WEP001 = "137";
	static public final String WEP002 = "138";
	static public final String WEP003 = "139";
	/**
	 * WEP004 and WEP007 take the credential details; WEP006 and WEP008 take the consumer endpoint
	 * alias first; WEP005 has no placeholder.
	 */
	static public final String WEP004 = "406";
	static public final String WEP005 = "407";
	static public final String WEP006 = "408";
	static public final String WEP007 = "409";
	static public final String WEP008 = "410";

	/**
	 * JDBC001 and JDBC005 take the alias and the pool configuration; JDBC002, JDBC004 and JDBC006
	 * take the alias and the reason; JDBC003 takes only the alias.
	 */
	static public final String JDBC001 = "140";
	static public final String JDBC002 = "141";
	static public final String JDBC003 = "142";
	static public final String JDBC004 = "143";
	static public final String JDBC005 = "144";
	static public final String JDBC006 = "145";
	/**
	 * JDBC007 and JDBC008 take the functional alias first and the connection pool second.
	 */
	static public final String JDBC007 = "233";
	static public final String JDBC008 = "234";
	/**
	 * JDBC009 through JDBC011 each take only the driver alias.
	 */
	static public final String JDBC009 = "295";
	static public final String JDBC010 = "296";
	static public final String JDBC011 = "297";

	/**
	 * CONF001 takes the property and its new value; CONF002 takes only the property and states the
	 * empty value in fixed text.
	 */
	static public final String CONF001 = "148";
	static public final String CONF002 = "149";
	/**
	 * CONF003 takes three arguments: the property, the previous value and the new value.
	 */
	static public final String CONF003 = "152";
	/**
	 * CONF004 and CONF005 have no placeholder.
	 */
	static public final String CONF004 = "153";
	static public final String CONF005 = "154";
	static public final String CONF006 = "228";
	/**
	 * CONF007 and CONF008 take an auditing category, printed before "Auditing".
	 */
	static public final String CONF007 = "404";
	static public final String CONF008 = "405";

	/**
	 * SSL001 has no placeholder; SSL002 through SSL004 take one detail text.
	 */
	static public final String SSL001 = "156";
	static public final String SSL002 = "157";
	static public final String SSL003 = "158";
	static public final String SSL004 = "159";
	static public final String SSL005 = "160";
	/**
	 * SSL006 ends in a colon and has no placeholder, so it names no cipher itself.
	 */
	static public final String SSL006 = "161";
	/**
	 * SSL007 takes three arguments: the cipher, its value, and a bit count printed inside "(
	 * bit)".
	 */
	static public final String SSL007 = "162";
	static public final String SSL008 = "163";
	/**
	 * SSL008 and SSL009 take the listener.
	 */
	static public final String SSL009 = "164";
	static public final String SSL010 = "165";
	/**
	 * SSL011 through SSL016 take only the port.
	 */
	static public final String SSL011 = "166";
	static public final String SSL012 = "167";
	static public final String SSL013 = "168";
	static public final String SSL014 = "169";
	static public final String SSL015 = "170";
	static public final String SSL016 = "171";

	/**
	 * LDAP001 and LDAP003 take the server URL and the settings; LDAP002 takes only the URL.
	 */
	static public final String LDAP001 = "172";
	static public final String LDAP002 = "173";
	static public final String LDAP003 = "174";
	/**
	 * LDAP004 through LDAP006 take the old value first and the new value second.
	 */
	static public final String LDAP004 = "175";
	static public final String LDAP005 = "176";
	static public final String LDAP006 = "177";
	/**
	 * LDAP007 follows the same old-then-new order, for the provider.
	 */
	static public final String LDAP007 = "205";

	/**
	 * AUDIT001 through AUDIT003 have no placeholder; AUDIT004 and AUDIT005 take one audited area;
	 * AUDIT006 and AUDIT007 have no placeholder.
	 */
	static public final String AUDIT001 = "220";
	static public final String AUDIT002 = "221";
	static public final String AUDIT003 = "222";
	static public final String AUDIT004 = "223";
	static public final String AUDIT005 = "224";
	/**
	 * Its key is the constant's own name, not a number, and its value is one string joined at
	 * compile time from three literals. Split on commas it gives 19 category names, some
	 * containing spaces, such as "Enterprise Gateway" and "JDBC Pools".
	 */
	static public final String SECURITY_ACTIONS_TO_AUDIT = "SECURITY_ACTIONS_TO_AUDIT";
	static public final String AUDIT006 = "241";
	static public final String AUDIT007 = "242";

	/**
	 * In MessageFormat a doubled single quote prints one quote and does not stop substitution, so
	 * KEYSTORE01 with "ks1" prints "Keystore alias 'ks1' created". Read with getString alone, the
	 * template still shows the doubled quotes and {0}.
	 */
	static public final String KEYSTORE01 = "243";
	static public final String KEYSTORE02 = "244";
	static public final String KEYSTORE03 = "245";
	static public final String KEYSTORE04 = "246";
	static public final String KEYSTORE05 = "247";
	static public final String KEYSTORE06 = "248";
	/**
	 * KEYSTORE07 and KEYSTORE08 take the alias and the error text.
	 */
	static public final String KEYSTORE07 = "249";
	static public final String KEYSTORE08 = "250";
	static public final String KEYSTORE09 = "251";
	static public final String KEYSTORE10 = "252";
	/**
	 * KEYSTORE11 through KEYSTORE16 take the alias and the exception text, which prints through
	 * its toString when it is not a String.
	 */
	static public final String KEYSTORE11 = "253";
	static public final String KEYSTORE12 = "254";
	static public final String KEYSTORE13 = "255";
	static public final String KEYSTORE14 = "256";
	static public final String KEYSTORE15 = "257";
	static public final String KEYSTORE16 = "258";
	/**
	 * PROXYSVR01 through PROXYSVR05 take a label printed before "Proxy" and the alias in quotes.
	 */
	static public final String PROXYSVR01 = "259";
	static public final String PROXYSVR02 = "260";
	static public final String PROXYSVR03 = "261";
	static public final String PROXYSVR04 = "262";
	static public final String PROXYSVR05 = "263";
	/**
	 * PROXYSVR06 uses the label twice, as {0} and {2}, so a caller passes it in both positions.
	 */
	static public final String PROXYSVR06 = "264";
	/**
	 * PROXYSVR07 takes the label, the alias and the cause, and its key is "416".
	 */
	static public final String PROXYSVR07 = "416";
	/**
	 * MESSAGING01 takes the configuration and an enabled flag; a Boolean prints through toString,
	 * giving "[enabled = true]".
	 */
	static public final String MESSAGING01 = "265";
	static public final String MESSAGING02 = "266";
	static public final String MESSAGING03 = "267";
	static public final String MESSAGING04 = "268";
	static public final String MESSAGING05 = "269";
	static public final String MESSAGING06 = "270";
	/**
	 * MESSAGING07 through MESSAGING11 use keys "355" to "359" and each take only the connection
	 * alias, printed in single quotes.
	 */
	static public final String MESSAGING07 = "355";
    static public final String MESSAGING08 = "356";
    static public final String MESSAGING09 = "357";
    static public final String MESSAGING10 = "358";
    static public final String MESSAGING11 = "359";

	// CSRFGuard
	static public final String CSRF001 = "302";
	/**
	 * CSRF002 takes the reason, and CSRF003 takes the request URL and the user.
	 */
	static public final String CSRF002 = "303";
	static public final String CSRF003 = "304";

    // AlertOptions
	static public final String ALERTOPT001 = "305";
	/**
	 * ALERTOPT001 and ALERTOPT002 each take one details text.
	 */
	static public final String ALERTOPT002 = "306";

    // Enterprise Gateway Rules
	static public final String EGRULE001 = "307";
	/**
	 * The \" escapes put double quotes into the text; MessageFormat leaves double quotes alone, so
	 * EGRULE001 with "r1" prints the name in double quotes.
	 */
	static public final String EGRULE002 = "308";
	static public final String EGRULE003 = "309";
	static public final String EGRULE004 = "310";
	static public final String EGRULE005 = "311";
	static public final String EGRULE006 = "312";
	/**
	 * EGRULE007 takes six arguments, {0} to {5}. A java.util.Date passed as the request time is
	 * formatted by MessageFormat with the short date and time style of its locale.
	 */
	static public final String EGRULE007 = "313";
	/**
	 * EGRULE008 takes the rule, IP, URL and time, without the filter and message of EGRULE007.
	 */
	static public final String EGRULE008 = "314";
    /**
     * EGRULE009 uses key "502" and takes a status code and a status message.
     */
    static public final String EGRULE009 = "502";

	// ICAP Servers
	static public final String ICAP001 = "361";
	/**
	 * ICAP001 through ICAP004, ICAP006 and ICAP007 have no placeholder; ICAP005 takes the status
	 * code.
	 */
	static public final String ICAP002 = "362";
	static public final String ICAP003 = "363";
	static public final String ICAP004 = "364";
	static public final String ICAP005 = "365";
	static public final String ICAP006 = "366";
	static public final String ICAP007 = "367";

	/**
	 * EXTAUTH01 has no placeholder.
	 */
	static public final String EXTAUTH01 = "368";

    // Enterprise Gateway Mobile Application Operations
	static public final String EGMAPP01 = "317";
	/**
	 * EGMAPP01 and EGMAPP03 have no placeholder, and EGMAPP02 and EGMAPP04 take the details.
	 */
	static public final String EGMAPP02 = "318";
	static public final String EGMAPP03 = "319";
	static public final String EGMAPP04 = "320";

    // Enterprise Gateway Denial Of Service rules
	static public final String EGDOS001 = "327";
	/**
	 * EGDOS003 and EGDOS004 take one IP address; the others take only details or nothing.
	 */
	static public final String EGDOS002 = "328";
	static public final String EGDOS003 = "329";
	static public final String EGDOS004 = "330";
	static public final String EGDOS005 = "331";
	static public final String EGDOS006 = "332";

    // OAuth
    public static final String OAUTH001= "340";
    /**
     * OAUTH009 prints the scope inside parentheses, and OAUTH011 takes the original scope first
     * and the requested scope second.
     */
    public static final String OAUTH002= "341";
    public static final String OAUTH003= "342";
    public static final String OAUTH004= "343";
    public static final String OAUTH005= "344";
    public static final String OAUTH006= "345";
    public static final String OAUTH007= "346";
    public static final String OAUTH008= "347";
    public static final String OAUTH009= "348";
    public static final String OAUTH010= "349";
    public static final String OAUTH011= "350";
    public static final String OAUTH012= "351";
    public static final String OAUTH013= "352";

    // URL Alias
    public static final String URLALIAS_ADD= "413";
    /**
     * The key order does not follow the name order here: URLALIAS_EDIT is "415" and
     * URLALIAS_DELETE is "414".
     */
    public static final String URLALIAS_EDIT= "415";
    public static final String URLALIAS_DELETE= "414";

    // Integration SaaS
    public static final String INTSAAS001= "421";
    /**
     * INTSAAS001 through INTSAAS026 use the contiguous keys "421" to "446", so each key is 420
     * plus the suffix: INTSAAS012 is "432".
     */
    public static final String INTSAAS002= "422";
    public static final String INTSAAS003= "423";
    public static final String INTSAAS004= "424";
    public static final String INTSAAS005= "425";
    public static final String INTSAAS006= "426";
    public static final String INTSAAS007= "427";
    public static final String INTSAAS008= "428";
    public static final String INTSAAS009= "429";
    public static final String INTSAAS010= "430";
    public static final String INTSAAS011= "431";
    /**
     * INTSAAS012 takes the account, the stage and the error; INTSAAS011 takes the account and the
     * stage.
     */
    public static final String INTSAAS012= "432";
    public static final String INTSAAS013= "433";
    public static final String INTSAAS014= "434";
    public static final String INTSAAS015= "435";
    public static final String INTSAAS016= "436";
    public static final String INTSAAS017= "437";
    public static final String INTSAAS018= "438";
    public static final String INTSAAS019= "439";
    public static final String INTSAAS020= "440";
    public static final String INTSAAS021= "441";
    public static final String INTSAAS022= "442";
    public static final String INTSAAS023= "443";
    public static final String INTSAAS024= "444";
    public static final String INTSAAS025= "445";
    public static final String INTSAAS026= "446";

    // Claim Groups
    public static final String CLAIMGROUP01= "447";
    /**
     * CLAIMGROUP01 takes the user group, and CLAIMGROUP02 adds the reason.
     */
    public static final String CLAIMGROUP02= "448";
    public static final String CLAIMGROUP03= "449";

    // Claims
    public static final String CLAIM01= "450";
    /**
     * CLAIM01 through CLAIM18 map to 449 plus the suffix, so CLAIM01 is "450" and CLAIM18 is
     * "467".
     */
    public static final String CLAIM02= "451";
    public static final String CLAIM03= "452";
    public static final String CLAIM04= "453";
    public static final String CLAIM05= "454";
    public static final String CLAIM06= "455";
    public static final String CLAIM07= "456";
    public static final String CLAIM08= "457";
    public static final String CLAIM09= "458";
    public static final String CLAIM10= "459";
    /**
     * CLAIM10 takes the claim name and the characters that are not allowed.
     */
    public static final String CLAIM11= "460";
    public static final String CLAIM12= "461";
    public static final String CLAIM13= "462";
    public static final String CLAIM14= "463";
    public static final String CLAIM15= "464";
    public static final String CLAIM16= "465";
    public static final String CLAIM17= "466";
    public static final String CLAIM18= "467";

    // Claim Sets
    public static final String CLAIMSET01= "468";
    /**
     * CLAIMSET01 through CLAIMSET15 map to 467 plus the suffix, ending at "482"; CLAIMSET17 is
     * "483".
     */
    public static final String CLAIMSET02= "469";
    public static final String CLAIMSET03= "470";
    public static final String CLAIMSET04= "471";
    public static final String CLAIMSET05= "472";
    public static final String CLAIMSET06= "473";
    public static final String CLAIMSET07= "474";
    public static final String CLAIMSET08= "475";
    public static final String CLAIMSET09= "476";
    public static final String CLAIMSET10= "477";
    public static final String CLAIMSET11= "478";
    public static final String CLAIMSET12= "479";
    public static final String CLAIMSET13= "480";
    public static final String CLAIMSET14= "481";
    public static final String CLAIMSET15= "482";
    public static final String CLAIMSET17= "483";

    // Two Factor Authentication
    public static final String AUTH095= "484";
    /**
     * AUTH095 through AUTH102 use keys "484" to "491", so each is 389 plus the suffix. AUTH095
     * through AUTH098 take the acting user first and the target user second.
     */
    public static final String AUTH096= "485";
    public static final String AUTH097= "486";
    public static final String AUTH098= "487";
    public static final String AUTH099= "488";
    public static final String AUTH100= "489";
    /**
     * AUTH100's "#" is literal text in MessageFormat, so the arguments ("u1", 3) print "Attempt
     * #3".
     */
    public static final String AUTH101= "490";
    public static final String AUTH102= "491";

    // Claims-based Security
    public static final String TOKENVALIDATION1= "492";
    /**
     * TOKENVALIDATION1 through TOKENVALIDATION7 use keys "492" to "498"; only TOKENVALIDATION3
     * through TOKENVALIDATION5 take an argument, the service.
     */
    public static final String TOKENVALIDATION2= "493";
    public static final String TOKENVALIDATION3= "494";
    public static final String TOKENVALIDATION4= "495";
    public static final String TOKENVALIDATION5= "496";
    public static final String TOKENVALIDATION6= "497";
    public static final String TOKENVALIDATION7= "498";


	// Some keys occur more than once; the later entry replaces the earlier one.
	static final Object[][] contents = {

	{ AUTH001, "Unable to add User(s) {0}. User already exists." },
	{ AUTH003, "Unable to add User(s) {0}. User name must contain only ASCII characters." },
	{ AUTH005, "Added User {0} to the list of Integration Server Users." },
	{ AUTH006, "Unable to delete the User. The 'username' parameter is required." },
	{ AUTH007, "Permission denied. Unable to delete user {0}" },
	{ AUTH008, "Unable to delete User {0}, no such User exists" },
	{ AUTH010, "Permission denied. Not allowed to modify user {0}" },
	{ AUTH011, "Successfully updated the details for User {0}. Associated groups {1} for the User, removed groups {2}" },
	{ AUTH012, "Unable to delete User Group {0}. This is a default User Group." },
	{ AUTH013, "No such group: {0} exists." },
	{ AUTH014, "Unable to delete group {0}" },
	{ AUTH015, "User Group {0} deleted." },
	{ AUTH016, "Not allowed to modify group {0}" },
	{ AUTH017, "Successfully updated the details for User Group {0}. Associated users {1} to this User group, deleted users {2} from this group" },
	{ AUTH018, "Integration Server user {0} is now {1}." },
	{ AUTH019, "Unable to save information to the acls.cnf config file" },
	{ AUTH020, "Unable to add ACL(s) {0}. It already exists." },
	{ AUTH021, "ACLS(s) {0} added successfully." },
	{ AUTH022, "Unable to add ACL(s){0}. It already exists." },
	{ AUTH023, "Unable to add User Group {0}. Reason is {1}"  },

	{ AUTH025, "Deleted ACL {0} successfully." },
	{ AUTH026, "Changed info for ACL {0}" },
	{ AUTH027, "Changed server default access to Allow by default"  },
	{ AUTH028, "Changed server default access to Deny by default" },
	{ AUTH029, "Changed server default access" },
	{ AUTH030, "Unable to add User {0}. Reason is {1}." },
	{ AUTH031, "User and group settings have been updated." },
	{ AUTH032, "Change in the User Settings. Users {0} are now enabled and Users {1} are disabled" },
	{ AUTH033, "Unable to disable the User account {0}.  No such account exists." },
	{ AUTH034, "Removed user(s) {0}from the list of Integration Server users."},
	{ AUTH035, "Could not remove User {0} as this is a default user." },
	{ AUTH036, "Removed User Group(s) {0}." },
	{ AUTH037, "Unable to remove User Group {0}. This is a default User Group." },
	{ AUTH038, "Added User Group {0} to the Integration Server." },
	{ AUTH039, "Unable to add the Group(s) {0}. It already exists." },

	{ AUTH040, "Modified user settings. Password set for user {0}." },
	{ AUTH041, "Modified user settings for user {0}. Added userGroups {1} and removed usergroups {2}." },
	{ AUTH042, "Modified group settings for group {0}. Added users {1} and removed users {2}." },

	{ AUTH043, "Invalid Access to the Integration Server. Access denied for user {0} on port {1} from {2}" },
	{ AUTH044, "Successful login to the Integration Server for user {0} on port {1} from {2}" },
	{ AUTH045, "ACL {0} modified successfully. The Allowed List is modified to {1} and Deny list is modified to {2}" },

    { AUTH046, "Access exception thrown on Port {0}. Session ID {1} could be invalid or expired" },
	{ AUTH047, "Access exception thrown for User {0} on Port {1}. Session ID {2} could be invalid or expired" },

	{ AUTH048, "Access Denied. User {0} does not have permissions to invoke service:{1}" },
	{ AUTH049, "Access forbidden. The directive {0} is not allowed on port {1}." },
	{ AUTH050, "Access Denied. No permissions to invoke service {0} on Port {1} from Enterprise Gateway {2}." },

	{ AUTH051, "Did not add user(s) {0}. User name contains invalid characters." },
	{ AUTH052, "Did not add user(s) {0}. Password contains invalid characters." },

	{ AUTH053, "Unable to add user(s) {0}. See the Error Log for details. " },
	{ AUTH054, "Invalid Access to the Integration Server. Access denied for user {0} on port {1} from client {2} through Enterprise Gateway {3}" },

	{ AUTH055, "Did not add user(s) {0}. Password was empty." },
	{ AUTH056, "Password violates the current password guidelines. User(s) {0} not added." },
	{ AUTH057, "Warning: Password provided for user(s) {0} violates the current password guidelines." },

	{ AUTH058, "Did not add user(s) {0}. Username exceeded maximum allowd length of 256 characters." },
	{ AUTH059, "Did not add user(s) {0}. Password exceeded maximum allowd length of 256 characters." },

	{ AUTH060, "Did not add group(s) {0}. Groupname exceeded maximum allowd length of 256 characters." },

	{ AUTH061, "Did not add acl(s) {0}. Acl name exceeded maximum allowd length of 256 characters." },

	{ AUTH062, "Minimum length for password must be {0}, User(s) {1} not added." },
	{ AUTH063, "Maximum length for password cannot be more than {0}, User(s) {1} not added." },
	{ AUTH064, "Minimum number of upper case characters in password must be {0}, User(s) {1} not added." },
	{ AUTH065, "Minimum number of lower case characters in password must be {0}, User(s) {1} not added." },
	{ AUTH066, "Minimum number of digits in password must be {0}, User(s) {1} not added." },
	{ AUTH067, "Minimum number of special characters in password must be {0}, User(s) {1} not added." },
	{ AUTH068, "Maximum number of identical characters in a row in password cannot be more than {0}, User(s) {1} not added." },
	{ AUTH069, "Warning: Minimum length of password for user(s) {0} must be {1}." },
	{ AUTH070, "Warning: Maximum length of password for user(s) {0} cannot be more than {1}." },
	{ AUTH071, "Warning: Minimum number of upper case characters in password for user(s) {0} must be {1}." },
	{ AUTH072, "Warning: Minimum number of lower case characters in password for user(s) {0} must be {1}." },
	{ AUTH073, "Warning: Minimum number of digits in password for user(s) {0} must be {1}." },
	{ AUTH074, "Warning: Minimum number of special characters in password for user(s) {0} must be {1}." },
	{ AUTH075, "Warning: Maximum number of identical characters in a row in password for user(s) {0} cannot be more than {1}." },
	{ AUTH076, "Warning: The password for user(s) {0} is from {1} previous passwords." },

	{ AUTH077, "Minimum length for password must be {0}, User(s) {1} not updated." },
	{ AUTH078, "Maximum length for password cannot be more than {0}, User(s) {1} not updated." },
	{ AUTH079, "Minimum number of upper case characters in password must be {0}, User(s) {1} not updated." },
	{ AUTH080, "Minimum number of lower case characters in password must be {0}, User(s) {1} not updated." },
	{ AUTH081, "Minimum number of digits in password must be {0}, User(s) {1} not updated." },
	{ AUTH082, "Minimum number of special characters in password must be {0}, User(s) {1} not updated." },
	{ AUTH083, "Maximum number of identical characters in a row in password cannot be more than {0}, User(s) {1} not updated." },
	{ AUTH084, "New password must not match previous {0} passwords, User(s) {1} not updated." },


	{ AUTH085, "Passwords for user {0} has expired, the current expiration interval is {1} days." },
	{ AUTH086, "Failed login attempt for user {0}, details: {1}" },
	{ AUTH087, "User {0} is locked, details: {1}." },
	{ AUTH088, "User(s) {0} are unlocked." },

	{ AUTH089, "User {0} accessing Integration Server on port {1} from {2}" },
	{ AUTH090, "Access Denied. No permissions to invoke service {0} on Port {1} from Source {2}." },

	{ AUTH091, "Unexpected variables found in the pipeline while invoking wm.server:login {0}."},
	{ AUTH092, "Successful login to Integration Server for user {0}" },
	{ AUTH093, "Successful logout from Integration Server for user {0}" },
	{ AUTH094, "User account for {0} is locked. Login canceled." },

	{ SVC001, "Created Flow Service {0} in package {1}." },
	{ SVC002, "Created Java Service {0} in package {1}." },
	{ SVC003, "Created Interface folder {0} in package {1}." },
	{ SVC004, "Deleted Trigger {0} from package{1}." },
	{ SVC005, "Deleted Service {0} from package {1}." },
	{ SVC006, "Service ACL{0} was removed from package {1}." },
	{ SVC007, "Write ACL set to {0} for service {1} " },
	{ SVC008, "List  ACL set to {0} for service {1} " },
	{ SVC009, "Read  ACL set to {0} for service {1} " },
	{ SVC010, "Execute ACL set to {0} for service {1} " },
	{ SVC011, "Prefetch Activate disabled for service {0}" },
	{ SVC012, "Unable to disable Prefetch Activate for service {0}" },
	{ SVC013, "Prefetch level set to {0} for service {1}" },
	{ SVC014, "Unable to set Prefetch level for service {0}. Reason is {1}" },
	{ SVC015, "Service Cache reset for node {0}" },
	{ SVC016, "Service Cache could not be reset for node {0}. Reason is {1} " },

	{ SVC017, "Check ACLs  internally attribute set to {0} for service {1}" },
	{ SVC018, "Service Cache is now disabled for service {0} " },
	{ SVC019, "Unable to disable Service Cache for service {0}. Reason is {1}" },
	{ SVC020, "Service Cache enabled for service {0}, cache expiration time set to {1}" },
	{ SVC021, "Prefetch enabled for service {0}." },
	{ SVC022, "Audit level for service {0} set to {1}." },

	{ SVC023, "Created or loaded package {0}." },
	{ SVC024, "Deleted or unloaded package {0}." },
	{ SVC025, "Deleted interface folder {0} from package {1}." },
	{ SVC026, "Deleted record {0} from package {1}." },
	{ SVC027, "Deleted schema {0} from package {1}." },
	{ SVC028, "Service Cache expire time set to {0} for service {1}." },
	{ SVC029, "Created Schema {0} in package {1}." },
	{ SVC030, "Created Record {0} in package {1}." },
	{ SVC031, "Could not create Folder {0} in package {1}. Reason is {2}" },
	{ SVC032, "Could not create Schema {0} in package {1}. Reason is {2}" },

	{ SVC033, "Auditing settings changed for service {0}. Audit logging changed to {1}" },
	{ SVC034, "Auditing settings changed for service {0}. Audit is disabled for this service" },
	{ SVC035, "Auditing settings changed for service {0}. Audit is enabled for this service" },
	{ SVC036, "Auditing settings changed for service {0}. Audit enabled if top level servie only" },

	{ SVC037, "Modified schema {0} in package {1}." },
	{ SVC038, "Modified record {0} in package {1}." },
	{ SVC039, "Modified flow service {0} in package {1}." },
	{ SVC040, "Modified Java service {0} in package {1}." },
	{ SVC041, "Modified specification {0} in package {1}." },
	{ SVC042, "Created specification {0} in package {1}." },
	{ SVC043, "Created trigger {0} in package {1}." },
	{ SVC044, "Modified trigger {0} in package {1}." },
	{ SVC045, "Created Web service Descriptor {0} in package {1}." },
	{ SVC046, "Modified Web service Descriptor {0} in package {1}." },
	{ SVC047, "Created node {0} in package {1}." },
	{ SVC048, "Modified node {0} in package {1}." },
	{ SVC049, "Deleted node {0} in package {1}." },
	{ SVC050, "Deleted Web service Descriptor {0} in package {1}." },
	{ SVC051, "Deleted flow Service {0} in package {1}." },
	{ SVC052, "Deleted Java Service {0} in package {1}." },
	{ SVC053, "Deleted specification {0} in package {1}." },
	{ SVC054, "Created service {0} in package {1}." },
	{ SVC055, "Modified service {0} in package {1}." },
	{ SVC056, "Write ACL set to {0} for node {1} " },
	{ SVC057, "List  ACL set to {0} for node {1} " },
	{ SVC058, "Read  ACL set to {0} for node {1} " },
	{ SVC059, "Execute ACL set to {0} for node {1} " },

	{ SVC060, "XmlFormat set to {0} for service {1}." },

	{ SVC070, "Circuit Breaker is enabled for service {0}." },
    { SVC071, "Unable to enable Circuit Breaker for service {0}." },
    { SVC072, "Circuit Breaker is disabled for service {1}." },
    { SVC073, "Unable to disable Circuit Breaker for service {1}." },

	{ PORT001, "Failed to add the listener, a package name must be provided" },
	{ PORT002, "Failed to add listener {0} . {1}" },
	{ PORT003, "Successfully added Listener {0}" },
	{ PORT004, "Only one diagnostic port can be defined. A diagnostic port already exists on {0}" },
	{ PORT005, "Listener {0} is the primary listener. It cannot be deleted." },
	{ PORT006, "Listener could not be deleted due to the following error: {1}" },
	{ PORT007, "Port {0} deleted successfully" },
	{ PORT008, "Listener {0} is the primary listener. It cannot be disabled." },
	{ PORT009, "Listener {0} is disabled" },
	{ PORT010, "Listener {0} is now enabled" },
	{ PORT011, "Listener {0} successfully updated. New values are {1}" },
	{ PORT012, "Failed to update listener: {0}" },
	{ PORT013, "Primary Listener changed to {0} from {1}" },
	{ PORT014, "Port {0} is reset successfully. Port access set to Deny By Default, default allowed list of services enabled for the listener. " },
	{ PORT015, "Successfully changed access mode for port {0}" },
	{ PORT016, " Successfully added folder or service {0} to Allow List for Listener {1}" },
	{ PORT017, "Successfully added folder or service {0} to Deny List for Listener{1}" },
	{ PORT018, "Successfully added hosts {0} to Allow List for Listener {1}" },
	{ PORT019, "Successfully added hosts {0} to Deny List for Listener {1}" },
	{ PORT020, "Unable to add service(s) {0} to the port{1}" },
	{ PORT021, "Successfully added host {0} to Allow List for Global list" },
	{ PORT022, "Successfully added host {0} to Deny List for Global list" },
	{ PORT023, "Deleted the host(s){0} from the allowed list  for listener {1}" },
	{ PORT024, "Deleted the host(s){0} from the denied list  for listener {1}" },
	{ PORT025, "Changed the default access mode for the listener {0} to Deny By Default. Deleted all the entries from the deny list." },
	{ PORT026, "Changed the default access mode for the listener {0} to Allow By Default. Deleted all the entries from the allow list." },
	{ PORT027, "Changed the access mode for the listener {0} to Allow By Default. " },
	{ PORT028, "Changed the access mode for the listener {0} to Deny By Default." },
	{ PORT029, "Unable to add port {0}. It already exists." },
	{ PORT030, "Port {0} added successfully." },
	{ PORT031, "Port {0} could not be deleted. No such port exists." },
	{ PORT032, "Deleted folder or service {0} from the deny list for Port {1}." },
	{ PORT033, "Unable to add folder or service {0} to the list for Port {1}. It exists in the list." },
	{ PORT034, "Successfully created FTPS Listener on port {0}." },
	{ PORT035, "Unable to create FTPS Listener on port {0}. Reason is {1}" },
	{ PORT036, " Listener {0} edited. Bind Address changed from {1} to {2}" },

	{ PORT037, " Listener {0} edited. Package changed from {1} to {2}" },

	{ PORT038, "Resuming {0} Listener on port {1}" },
	{ PORT039, "Suspending {0} Listener on port {1}" },
	{ PORT040, "{0} Access denied. Connection disallowed {1}" },
	{ PORT041, "Starting HTTP(S) Listener as proxy on port {0}" },
	{ PORT042, "Increasing throttle delay for {0} Listener on port {1} by {2}ms, current delay of {3}ms." },
	{ PORT043, "Decreasing throttle delay for {0} Listener on port {1} by {2}ms, current delay of {3}ms." },
	{ PORT044, "Set throttle delay for {0} Listener on port {1} to {2}ms." },
	{ PORT045, "Increasing Enterprise Gateway internal connections for {0} Listener on port {1} by {2}, current max connections {3}." },
	{ PORT046, "Decreasing Enterprise Gateway internal connections for {0} Listener on port {1} by {2}, current max connections {3}." },
	{ PORT047, "Set Enterprise Gateway internal connections for {0} Listener on port {1} to {2}." },
	{ PORT048, "Unable to establish connection to the Enterprise Gateway server {0}:{1}, Exception --> {2}." },
	{ PORT049, "Successfully deleted Host(s) {0} from Allow List for Global IP Access List" },
	{ PORT050, "Successfully deleted Host(s) {0} from Deny List for Global IP Access List" },
	{ PORT051, "Successfully changed the Global IP access restrictions to Allow by Default" },
	{ PORT052, "Successfully changed the Global IP access restrictions to Deny by Default" },
	{ PORT053, "Changed the Access Mode to Allow by Default for Port {0}. Port will be recreated." },
	{ PORT054, "Deleted Folder or Service {0} from the Allowed list for Port {1}." },
	{ PORT055, "Unable to delete Folder or Service {0} from the list for Port {1} as it's not there in the list." },

	{ PORT056, "Setting Private Thread Pool Priority to {0} for Listener {1}" },
	{ PORT057, "Setting Private Thread Max threads to {0} for Listener {1}" },
	{ PORT058, "Setting Private Thread Min threads to {0} for Listener {1}" },

	{ PORT059, "Increasing Private Thread Pool Size by {0} for Listener {1}." },
	{ PORT060, "Decreasing Private Thread Pool Size by {0} for Listener {1}." },
	{ PORT061, "Private Max Thread Pool Size set to {0} for Listener {1}." },

	{ PORT062, "Failed to start listener {0} . {1}" },
	{ PORT063, "Internal Server was not authenticated on the Enterprise Gateway. Internal Server port has been disabled." },
	{ PORT064, "Internal Server successfully authenticated to the Enterprise Gateway." },
	{ PORT065, "Listener {0} is the quiesce listener. It cannot be disabled." },
	{ PORT066, "Listener {0} is the quiesce listener. It cannot be deleted." },

	{ CERT001, "Specified certificate file does not exist" },
	{ CERT002, "Specified certificate file is empty" },
	{ CERT003, "{0} is not a valid Integration Server User, hence the certificate mapping could not be updated" },
	{ CERT004, "Unable to delete Mapping. Issuer DN was not provided" },
	{ CERT005, "Unable to delete Mapping. Serial number was not provided" },
	{ CERT006, "Unable to delete certificate mapping {0}. Reason is {1}" },
	{ CERT007, "data provided for certificate not in expected format" },
	{ CERT008, "No map entry exists for the specified information" },
	{ CERT009, "Certificate's file name is required" },
	{ CERT010, "Attempted to update a non-existent mapping entry failed. No mapping exists for {0} and {1}" },
	{ CERT011, "Successfully removed mapping for certificate {0}" },
	{ CERT012, "Unable to import certificate {0}. Error encountered is {1}" },
	{ CERT013, "Successfully imported certificate for subject {0} signed by {1} with serial number {2};" },
	{ CERT014, "Unable to import certificate {0}. Error encountered" },
	{ CERT015, "Successfully updated mapping for certificate {0}. The updated user is: {1} and usage is: {2}" },
	{ CERT016, "Unable to update certificate mapping for User: {0} and cert {1}. Reason is {2}" },
	{ CERT017, "certificate {0} is already mapped to a user.  It cannot be imported again." },
	{ CERT018, "Unable to add certificate mapping as user is null." },
	{ CERT019, "Unable to add certificate mapping as certificate is null." },
	{ CERT020, "Successfully added certificate mapping for user {0} and Issuer DN {1}" },
	{ CERT021, "Unable to add certificate mapping. Reason is: {0}." },
	{ CERT022, "Refreshed trusted CA Certificates Cache, all the certificates are available for outbound SSL processing." },

	{ PASS001, "Password for {0} removed successfully" },
	{ PASS002, "Unable to remove Password for {0}. Reason is {1}" },
	{ PASS003, "Password stored for {0}." },
	{ PASS004, "Unable to store password for {0}. Reason is {1}" },
	{ PASS005, "Unable to store password for {0}. Password input must be WmSecureString" },
	{ PASS006, "All passwords have been reset in the store." },
	{ PASS007, "Could not reset all passwords in the store. Reason is {0}" },
	{ PASS008, "Master password expiration interval updated to {0}" },
	{ PASS009, "Failed to update expiration interval. Reason is {0}" },
	{ PASS010, "Master Password updated." },
	{ PASS011, "Could not update the Master password. Reason is {0}" },
	{ PASS012, "Master password updated for package {0}" },
    { PASS013, "Could not update the Master password for package {0}. Reason is: {1}"},

	{ PKG001, "Unable not enable package {0}, the package is not valid"},
	{ PKG002, "Unable not enable package {0}, package manifest information is not available for this package name"},
	{ PKG003, "Enabled package {0} successfully." },
	{ PKG004, "Unable to disable package {0}. It might be locked by another other process" },
	{ PKG005, "Disabled package {0} successfully."},
	{ PKG006, "Package {0} is now resumed. Access to the package is now restored"},
	{ PKG007, "Package {0} is now quiesced. Access to the package is temporarily disabled."},
	{ PKG008, "One or more properties, such as List ACL, version, dependency list, startup service, shutdown service, or replication service, have been modified for package {0}."},

	{ RSV001, "Edited remote server alias {0}. Remote server values are {1}"},
	{ RSV002, "Added remote server alias {0}. Remote server values are {1}"},
	{ RSV003, "Deleted remote server alias {0}." },

	{ WEP001, "Added Web service endpoint {0}." },
	{ WEP002, "Edited Web service endpoint {0}. The transport info is {1} and message info is {2}" },
	{ WEP003, "Deleted Web Service endpoint {0}." },

	{ WEP004, "Authorization header is set succefully with Kerberos credentials at transport level. Kerberos credentials are {0}" },
    { WEP005, "Failed to set authorization header using kerberos credentials at transport level" },
    { WEP006, "Authorization header is set succefully with Kerberos credentials at transport level. Consumer endpoint alias name is {0} and The transport info is {1}"},
    { WEP007, "Failed to retrieve kerberos service ticket and generate authorization header, Kerberos credentials are: {0}" },
    { WEP008, "Failed to get authorization header. Consumer endpoint alias name is {0} and Kerberos credentials are {1}" },

	{ JDBC001, "Modified JDBC Connection pool alias {0}. The modified pool configuration is {1}." },
	{ JDBC002, "Could not modify JDBC Connection pool with alias {0}. Reason is {1}" },
	{ JDBC003, "Removed JDBC Connection pool alias {0}." },
	{ JDBC004, "Could not remove JDBC Connection pool alias {0}. Reason is {1}" },
	{ JDBC005, "Added JDBC Connection pool alias {0}. The added pool configuration is {1}" },
	{ JDBC006, "Could not add JDBC Connection pool alias {0}. Reason is {1}" },

	{ JDBC007, "Associated JDBC Functonal alias {0} to connection pool {1}" }, 
	{ JDBC008, "Removed the association of JDBC Functonal alias {0} with connection pool {1}" },

	{ JDBC009, "Added JDBC driver alias {0}." },
	{ JDBC010, "Modified JDBC driver alias {0}." },
	{ JDBC011, "Removed JDBC driver alias {0}." },

	{ CONF001, "Saved Config Property {0}. Updated value for this property is {1}" },
	{ CONF002, "Saved Config Property {0}. Updated value for this property is null/empty value." },
	{ CONF003, "Modified Config Property {0}. The previous value was: {1} and the new value for this property is: {2}" },
	{ CONF004, "Security Auditing is now Enabled." },
	{ CONF005, "Security Auditing is now Disabled." },
	{ CONF006, "Could not save Proxy settings. Exception thrown is {0}" },
	{ CONF007, "{0} Auditing is now Enabled."},
	{ CONF008, "{0} Auditing is now Disabled."},

	{ SSL001, "Opened SSL connection to endpoint" },
	{ SSL002, "Error closing SSL connection. {0}" },
	{ SSL003, "SSL Connection error: {0}" },
	{ SSL004, "Error in SSL setup: {0}" },
	{ SSL005, "Error in SSL setup: Not all certificate fingerprints were loaded" },
	{ SSL006, "SSL listener restricted to 128 bit or better encryption: " },
	{ SSL007, "SSL Cipher {0} = {1} ({2} bit)" },
	{ SSL008, "SSL Listener loaded certificate authorities for Listener {0}" },
	{ SSL009, "SSL Listener failed to load certificate authorities for Listener {0}" },
	{ SSL010, "SSL Listener has requested peer certificate during SSL handshake." },
	{ SSL011, "Starting SSL handshake on port {0}" },
	{ SSL012, "SSL handshake successfully finished on port {0}" },
	{ SSL013, "Peer certificate chain is not present. Closing the SSL connection on port {0}." },
	{ SSL014, "SSL handshake failed on port {0} because peer certificate is not in IS Certificate Map, transfer is terminated" },
	{ SSL015, "Peer certificate chain is not trusted. Closing the SSL connection on port {0}." },
	{ SSL016, "SSL handshake failed on port {0}, transfer is terminated" },

	{ LDAP001, " Added Configured server for URL: {0}. The LDAP settings for this URL are {1}" },
	{ LDAP002, " Deleted Configured server for URL: {0} " },
	{ LDAP003, " Modified Configured server for URL {0}. The updated settings are {1}" },
	{ LDAP004, " Modified LDAP Cache size from {0} to {1}" },
	{ LDAP005, " Modified LDAP Credential time-to-live from {0} to {1}" },
	{ LDAP006, " Modified LDAP Cache credentials expire time from {0} to {1}" },
	{ LDAP007, "LDAP Configuration modified. Provider set from {0} to {1}" },

	{ AUDIT001, "Security Auditing configuration modified to audit all Successful actions" },
	{ AUDIT002, "Security Auditing configuration modified to audit all startup actions" },
	{ AUDIT003, "Security Auditing configuration modified to not audit startup actions" },
	{ AUDIT004, "Security Auditing configuration modified to audit actions related to {0}" },
	{ AUDIT005, "Security Auditing configuration modified to not audit actions related to {0}" },
	{ AUDIT006, "Security Auditing configuration modified to audit all Failure actions" },
	{ AUDIT007, "Security Auditing configuration modified to audit all Successful or Failure actions" },

	{ KEYSTORE01, "Keystore alias ''{0}'' created" },
	{ KEYSTORE02, "Keystore alias ''{0}'' edited" },
	{ KEYSTORE03, "Truststore alias ''{0}'' created" },
	{ KEYSTORE04, "Truststore alias ''{0}'' edited" },
	{ KEYSTORE05, "Keystore alias ''{0}'' deleted" },
	{ KEYSTORE06, "Truststore alias ''{0}'' deleted" },
	{ KEYSTORE07, "Error in deleting Keystore alias ''{0}'': {1}" },
	{ KEYSTORE08, "Error in deleting Truststore alias ''{0}'': {1}" },
	{ KEYSTORE09, "Keystore alias ''{0}'' reloaded" },
	{ KEYSTORE10, "Truststore alias ''{0}'' reloaded" },
	{ KEYSTORE11, "Error in reloading Keystore alias ''{0}'': {1}" },
	{ KEYSTORE12, "Truststore alias ''{0}'' reloaded with exception: {1}" },
	{ KEYSTORE13, "Keystore alias ''{0}'' created with exception: {1}" },
	{ KEYSTORE14, "Truststore alias ''{0}'' created with exception: {1}" },
	{ KEYSTORE15, "Keystore alias ''{0}'' edited with exception: {1}" },
	{ KEYSTORE16, "Truststore alias ''{0}'' edited with exception: {1}" },

	{ PROXYSVR01, "{0} Proxy server alias ''{1}'' enabled." },
	{ PROXYSVR02, "{0} Proxy server alias ''{1}'' disabled." },
	{ PROXYSVR03, "{0} Proxy server alias ''{1}'' created" },
	{ PROXYSVR04, "{0} Proxy server alias ''{1}'' deleted" },
	{ PROXYSVR05, "{0} Proxy server alias ''{1}'' edited" },
	{ PROXYSVR06, "{0} Proxy server alias ''{1}'' set as default {2} proxy." },
	{ PROXYSVR07, "Unable to create the default {0} proxy server alias ''{1}'' because {2}."},

	{ MESSAGING01, "Modified IS-Broker configuration for ''{0}'' [enabled = {1}]" },
	{ MESSAGING02, "Created IS-JMS connection alias ''{0}''" },
	{ MESSAGING03, "Deleted IS-JMS connection alias ''{0}''" },
	{ MESSAGING04, "Modified IS-JMS connection alias ''{0}''" },
	{ MESSAGING05, "Enabled IS-JMS connection alias ''{0}''" },
	{ MESSAGING06, "Disabled IS-JMS connection alias ''{0}''" },
	{ MESSAGING07, "Created webMethods Messaging connection alias ''{0}''" },
	{ MESSAGING08, "Deleted webMethods Messaging connection alias ''{0}''" },
	{ MESSAGING09, "Modified webMethods Messaging connection alias ''{0}''" },
	{ MESSAGING10, "Enabled webMethods Messaging connection alias ''{0}''" },
	{ MESSAGING11, "Disabled webMethods Messaging connection alias ''{0}''" },


	{ SECURITY_ACTIONS_TO_AUDIT,	"Authentication,Authorization,Certificates,Claims_configuration," +
									"Configuration,CSRFGuard,Custom,Enterprise Gateway,Integration SaaS,JDBC Pools,Keystore," +
									"Packages,Passwords,Ports,Proxy Servers,Remote Servers,Services,SSL,Web Services" },

	// CSRFGuard
	{ CSRF001, "CSRF guard settings are updated successfully. Details: {0}." },
	{ CSRF002, "Updating of CSRF guard settings failed. Reason is {0}." },
	{ CSRF003, "CSRF attack detected. CSRF secure token is not present in the request URL: {0} for user: {1} " },

    // AlertOptions
	{ ALERTOPT001, "AlertOptions updated successfully. Details: {0}." },
	{ ALERTOPT002, "Updating of AlertOptions failed. Details: {0}." },

	// Enterprise Gateway Rules
	{ EGRULE001, "\"{0}\" was created successfully." },
	{ EGRULE002, "Enterprise Gateway rule could not be created. Details: {0}." },
	{ EGRULE003, "\"{0}\" was updated successfully." },
	{ EGRULE004, "Enterprise Gateway rule could not be updated. Details: {0}." },
	{ EGRULE005, "Enterprise Gateway rule \"{0}\" was deleted successfully." },
	{ EGRULE006, "Enterprise Gateway rule could not be deleted. Details: {0}." },
	{ EGRULE007, "A rule violation occurred for Enterprise Gateway rule \"{0}\". Filter: \"{1}\", message: \"{2}\", request IP: {3}, request URL: {4}, request time: {5}." },
	{ EGRULE008, "A rule violation occurred for Enterprise Gateway rule \"{0}\". Request IP: {1}, request URL: {2}, request time: {3}." },
	{ EGRULE009, "Response received from ICAP server. Status code: {0}, Status Message: {1}." },

	// Enterprise Gateway Mobile Application Operations
	{ EGMAPP01, "Device types were updated successfully." },
	{ EGMAPP02, "Error occurred while updating device types. Details: {0}." },
	{ EGMAPP03, "Mobile applications were updated successfully." },
	{ EGMAPP04, "Error occurred while updating mobile applications. Details: {0}." },

    // Enterprise Gateway Denial Of Service rules
	{ EGDOS001, "Global Denial of Service options for Enterprise Gateway rules were updated successfully." },
	{ EGDOS002, "Error occurred while updating global Denial of Service options for Enterprise Gateway rules. Details: {0}." },
	{ EGDOS003, "IP address {0} was added to the deny list." },
	{ EGDOS004, "IP address {0} was removed from the deny list." },
	{ EGDOS005, "Denial of Service by IP address options for Enterprise Gateway rules were updated successfully." },
	{ EGDOS006, "Error occurred while updating Denial of Service by IP address options for Enterprise Gateway rules. Details: {0}." },

    // OAuth
    { OAUTH001, "The client application was denied access to {0}.  The resource owner that approved this request does not have access to this service."},
    { OAUTH002, "The resource owner rejected a request by the client to access resources in scope {0}."},
    { OAUTH003, "The resource owner approval page did not supply a client id."},
    { OAUTH004, "The resource owner approval page did not identify a registered client."},
    { OAUTH005, "The access token request did not identify a registered client."},
    { OAUTH006, "The access token request used an invalid authorization code."},
    { OAUTH007, "The access token request used an authorization code issued to another client."},
    { OAUTH008, "The redirection URI passed to the access token request did not match the redirection URI used to initiate authorization."},
    { OAUTH009, "The supplied scope ({0}) is not associated with the client."},
    { OAUTH010, "Client attempted to refresh a token that did not belong to it."},
    { OAUTH011, "Client attempted to expand the scope while refreshing a token.  Original scope={0}; requested scope={1}"},
    { OAUTH012, ""},
    { OAUTH013, ""},

	// ICAP Servers
	{ ICAP001, "Could not open socket connection to ICAP server." },
	{ ICAP002, "Could not get preview size from icap server." },
	{ ICAP003, "Could not get options from icap server." },
	{ ICAP004, "ICAP service not found." },
	{ ICAP005, "Unknown status code {0} recieved from icap server." },
	{ ICAP006, "Unrecognized or no status code in response header from icap server." },
	{ ICAP007, "Error in reading header from icap server response." },

	{ EXTAUTH01, "Identity provider is being used to protect resources. Cannot delete." },

    // URL Alias
    { URLALIAS_ADD, "Url alias \"{0}\" added for the HTTP URL path: \"{1}\","},
    { URLALIAS_EDIT, "Url alias \"{0}\" updated for the HTTP URL path: \"{1}\","},
    { URLALIAS_DELETE, "\"Deleted Url alias: \"{0}\","},

    // Integration SaaS
    { INTSAAS001, "Added or updated the tenant connection {0}"},
    { INTSAAS002, "Deleted tenant connection {0}"},
    { INTSAAS003, "Deleting tenant connection failed for {0}"},
    { INTSAAS004, "Account {0} enabled"},
    { INTSAAS005, "Account {0} disabled"},
    { INTSAAS006, "Account {0} was not enabled. Reason: {1}"},
    { INTSAAS007, "Account {0} updated"},
    { INTSAAS008, "Tenant connection {0} disabled. Verify that the provided credentials are valid"},
    { INTSAAS009, "Refreshed transport configuration for tenant connection {0}"},
    { INTSAAS010, "Account information for disabled account {0} uploaded to stage {1}"},
    { INTSAAS011, "Uploaded account information for {0} on stage {1}"},
    { INTSAAS012, "Account information for {0} was not uploaded on stage {1}. Error: {2}"},
    { INTSAAS013, "On-premises account {0} enabled"},
    { INTSAAS014, "On-premises account {0} was not enabled. Reason: {1}"},
    { INTSAAS015, "On-premises account {0} was disabled"},
    { INTSAAS016, "On-premises account {0} was not disabled. Reason: {1}"},
    { INTSAAS017, "Account {0} removed from stage {1}"},
    { INTSAAS018, "Account {0} was not removed from stage {1}. Error: {2}"},
    { INTSAAS019, "Application {0} deleted"},
    { INTSAAS020, "Application {0} deleted locally. Application could not be removed from cloud tenant"},
    { INTSAAS021, "Application {0} was not deleted"},
    { INTSAAS022, "Application {0} uploaded to selected accounts"},
    { INTSAAS023, "Application {0} was not uploaded to selected accounts"},
    { INTSAAS024, "Updated application {0}"},
    { INTSAAS025, "Application {0} was not updated"},
    { INTSAAS026, "Account {0} is invalid. Account information cannot be uploaded to stage {1}"},
    
    // Claims
    { CLAIM01, "The claim {0} was added to the list of Integration Server System Claims." },
    { CLAIM02, "The claim {0} was not added. Reason: {1}"},
    { CLAIM03, "The claim {0} was not removed. Reason: {1}"},
    { CLAIM04, "Claim name is required."},
    { CLAIM05, "Claim value is required."},
    { CLAIM06, "Data type is required."},
    { CLAIM07, "A claim named {0} already exists. Specify a unique value for claim name."},
    { CLAIM08, "The supplied Claim value does not match the Data type."},
    { CLAIM09, "The Data type is invalid. Valid values are: "},
    { CLAIM10, "The Claim name {0} contains invalid characters.  The Claim name cannot contain the following characters: {1}"},
    { CLAIM12, "IOException occured while processing claims."},
    { CLAIM13, "The Claim value is invalid. Enter a valid value."},
    { CLAIM14, "The Claim name {0} does not exist. Check the claim name and try again."},
    { CLAIM16, "The claim {0} cannot be deleted. The claim is part of the claim set {1}"},
    { CLAIM17, "Error deleting Claim: {0}"},
    { CLAIM18, "The claim {0} was deleted."},
    
    // Claim Sets 
    { CLAIMSET01, "The claim set {0} was added."},
    { CLAIMSET02, "The claim set {0} was not added. Reason: {1}"},
    { CLAIMSET03, "The claim set {0} was not removed. Reason: {1}"},
    { CLAIMSET04, "Claim set name is required."},
    { CLAIMSET05, "A claim set named {0} already exists. Specify a unique value for claim set name."},
    { CLAIMSET06, "The claim set specifies a claim name that does not exist."},
    { CLAIMSET07, "The claim set specifies a groups value that does not exist."},
    { CLAIMSET08, "The systemClaimNames value is invalid. The systemClaimNames value must be an array and specify at least one existing claim."},
    { CLAIMSET09, "The groups value is invalid. The groups value must be an array and specify at least one existing user group."},
    { CLAIMSET10, "The Claim set name {0} contains invalid characters.  The claim set name cannot contain the following characters {1}"},
    { CLAIMSET11, "systemClaimSetNames is a required parameter."},
    { CLAIMSET12, "One of the claim sets in systemClaimSetNames is not a valid. Specify existing claim sets."},
    { CLAIMSET13, "The claim set name {0} does not exist. Check the claim set name and try again."},
    { CLAIMSET14, "The claim set {0} was deleted."},
    { CLAIMSET15, "Error deleting claim set: {0}"},
    { CLAIMSET17, "The claim set {0} does not exist. Check the claim set name and try again."},		
    
    // Claim Groups
    { CLAIMGROUP01, "IS User group {0} was added to claims.cnf"},
    { CLAIMGROUP02, "IS User group {0} was not added to claim.cnf. Reason: {1}"},
    
    // Two Factor Authentication
    { AUTH095, "Could not initiate TOTP Setup. Non-Administrator user {0} attempted to initiate TOTP setup for user {1}."},
    { AUTH096, "User {0} confirmed TOTP setup for user {1}." },
    { AUTH097, "User {0} initiated TOTP setup for user {1}." },
    { AUTH098, "Incorrect TOTP code entered during setup by user {0} for user {1}"},
    { AUTH099, "User {0} sucesfully logged in using 2FA." },
    { AUTH100, "User {0} was not logged in, provided incorrect TOTP token. Attempt #{1}" },
    { AUTH101, "Failed to initialize TOTP for user {0}, user does not exist"},
    { AUTH102, "Permission denied. Unable to check TOTP status for user {0}" },
    
    // Claims-based Security
    { TOKENVALIDATION1, "service is required." },
    { TOKENVALIDATION2, "token is required." },
    { TOKENVALIDATION3, "service {0} not found." },
    { TOKENVALIDATION4, "Specified token is allowed to access service: {0}" },
    { TOKENVALIDATION5, "Specified token is not allowed to access service: {0}" },
    { TOKENVALIDATION6, "Specified token is not valid." },
    { TOKENVALIDATION7, "Specified token does not match with system claim set." }
};

    /**
     * Gives ListResourceBundle its key and message table, which it reads when it first needs a
     * lookup and uses for later getString and getKeys calls. Each row must be a two-element array
     * with a String key first and the message second.
     */
    @Override
	protected Object[][] getContents() {
		// Returns the static field itself, not a copy, so every instance of this bundle reads the
		// same rows.
		return contents;
	}
}
