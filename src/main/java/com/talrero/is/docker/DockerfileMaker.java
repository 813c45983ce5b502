/*
 * Writes Dockerfiles for a server installation: either a base image or a packages-only image, in
 * either an instance layout (paths under IntegrationServer/instances/${INSTANCE_NAME}) or a
 * single-runtime MSR layout (paths directly under IntegrationServer). main turns the arguments
 * into Params and dispatches to one of four public make methods. Each of those opens fileNm,
 * prints FROM, ENV, COPY and RUN instructions in order, and closes the writer. The base generators
 * probe the install named by the sag.home.dir property to decide which optional folders to copy
 * and which old jars to delete. They also collect chmod clauses in a StringBuilder that is written
 * as one RUN line when permissions are restricted. Each make method sets the createUser field, and
 * every copy call reads it, so it must be assigned before the first COPY is printed.
 */
package com.talrero.is.docker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class DockerfileMaker {
  /* INSTANCE */
  private String fileNm;
  /* CONSTANTS */
  public static final String DEFAULT_ROOT_FOLDER = "/opt/webmethods";

  /**
   * Exact image names compared with baseImage when choosing how procps is installed in the second
   * build stage; these two are matched by equality, the registry arrays below by String.contains.
   */
  public static final String REDHAT_UBI8 = "redhat/ubi8";
  public static final String REDHAT_UBI9 = "redhat/ubi9";
  /**
   * Default FROM image whenever the caller gives a null or empty baseImage; it also selects the
   * microdnf branch for procps.
   */
  private static final String REDHAT_UBI9_MINIMAL = "registry.access.redhat.com/ubi9-minimal";

  /**
   * Registry names are tested with contains, so a name with a tag appended after one of these
   * entries still matches.
   */
  public static final String[] REDHAT_UBI8_CONTAINER_REGISTRIES = new String[] {"registry.redhat.io/ubi8", "registry.access.redhat.com/ubi8"};
  public static final String[] REDHAT_UBI9_CONTAINER_REGISTRIES = new String[] {"registry.redhat.io/ubi9", "registry.access.redhat.com/ubi9"};

  /**
   * Tested before the UBI8 and UBI9 lists because two of its three entries contain an entry of
   * REDHAT_UBI9_CONTAINER_REGISTRIES (the ubi9-minimal names contain the ubi9 names), so testing
   * the UBI9 list first would choose yum for a minimal image.
   */
  private static final String[] REDHAT_UBI9_MINIMAL_CONTAINER_REGISTRIES = new String[] { "redhat/ubi9-minimal", "registry.redhat.io/ubi9-minimal", "registry.access.redhat.com/ubi9-minimal"};

  /**
   * Jar name prefixes copied alone when WebServices is excluded from a runtime base image; each
   * becomes a COPY of WS-Stack/lib/<prefix>*.jar, so a prefix also matches any jar whose name
   * merely starts with it.
   */
  public static final String[] WS_STACK_MANDATORY_JARS = {
      "axiom-api","axiom-common-impl","axiom-dom","axiom-impl","bcprov-jdk","commons-cli",
      "commons-httpclient","gson","opensaml","openws","saxon-8.9","xml-apis","xmlsec","xmltooling"
  };

  /**
   * Printed verbatim into both base Dockerfiles; every line starts with #, so Docker treats the
   * block as a comment showing how a package could be installed with the wpm tool.
   */
  private static final String[] WPM_SAMPLE_LINUX = {
      "#RUN mkdir -p ${SAG_HOME}/wpm/ &&\\",
      "#\t wget -q -O - http://downloads.example | zip -xzf - -C /opt/example/wpm &&\\",
      "#\t chmod +x /opt/webmethods/wpm/bin/wpm.sh &&\\",
      "#\t ENV PATH=/opt/example/wpm/bin:$PATH &&\\",
      "#\t ./wpm.sh install YOUR_PACKAGE_NAME -u YOUR_IBM_ID -p CREDENTIAL -r REPO_URL &&\\",
      "#\t rm -rf ${SAG_HOME}/wpm/; rm -f ${SAG_HOME}/wpm.zip"
      };

  // vulnerable jars that are deleted when a newer jar with the same prefix is present
  private static final List<String> vulnerableFileList = Arrays.asList(
      "/common/runtime/bundles/ext/eclipse/plugins/org.yaml.snakeyaml_1.30.0.jar",
      "/common/runtime/bundles/platform/eclipse/plugins/org.apache.shiro.core_1.8.0.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/org.apache.commons.text_1.8.0.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/com.google.guava_30.1.1.jre.jar",
      "/common/runtime/bundles/lar/eclipse/plugins/org.eclipse.jgit_5.11.0.202103091610-r.jar",
      "/common/runtime/bundles/wss/eclipse/plugins/com.talrero.wsstack.osgi_10.15.0.0000-0619.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/org.apache.commons.fileupload_1.4.0.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/com.fasterxml.jackson.core.jackson-databind_2.13.2.2.jar",
      "/common/runtime/bundles/tes/eclipse/plugins/net.sf.ehcache.ee_2.11.0.0_132.jar",
      "/common/runtime/bundles/tes/eclipse/plugins/org.terracotta.toolkit-runtime-ee_4.4.0.0_109.jar",
      "/common/runtime/bundles/event-routing-shared/eclipse/plugins/org.apache.jackrabbit.webdav_2.12.6.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/com.google.protobuf_3.19.3.jar",
      "/common/runtime/bundles/platform/eclipse/plugins/org.opensaml.xml_1.4.5.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/com.fasterxml.woodstox.woodstox-core_6.1.1.jar",
      "/common/runtime/bundles/platform/eclipse/plugins/com.talrero.is.security.web.sso.saml2_10.15.0.0000-0476.jar",
      "/common/runtime/bundles/esapi/eclipse/plugins/org.owasp.esapi_2.4.0.0.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/com.fasterxml.jackson.core.jackson-core_2.13.2.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/org.apache.commons.configuration_2.8.0.jar",
      "/common/runtime/bundles/ext/eclipse/plugins/org.apache.commons.io_2.10.0.jar"
  );
  // Files in this list will be deleted no matter the directory contains a single file or multiple files of same prefix
  private static final List<String> forceDeleteVulnerableFileList = Arrays.asList( 
    "/common/runtime/bundles/event-routing-shared/eclipse/plugins/org.apache.jackrabbit.webdav_2.12.6.jar"
  );


  // default UID and GID
  private String userID = "1724";
  /**
   * Account identity used by COPY --chown and by the user-creation RUN lines; userName is used
   * only by useradd, while groupName is used by groupadd and as the account name in the Alpine
   * adduser call, which receives groupID through -g.
   */
  private String userName = "sagadmin";
  private String groupID = "1724";
  private String groupName = "sagadmin";
  
  
  // file permission
  private static final int READ_PERMISSION = 554;
  /**
   * Both modes are appended as decimal text to chmod -R clauses, where chmod reads the digits as
   * an octal mode: 554 gives owner and group read and execute without write, 774 gives owner and
   * group full access, and both give others read only.
   */
  private static final int EXECUTE_PERMISSION = 774;
  
  /**
   * true to use createUser, false to keep existing user - default true
   */
  private boolean createUser = true;


  /**
   * Only stores the output path; the base generators reject a null or empty name with
   * IllegalArgumentException, and every make method creates or truncates that file.
   */
  public DockerfileMaker( String fileNm) {
    this.fileNm = fileNm;
  }


  /**
   * generate a base Docker file for IS
   * 
   * @param instance Integration Server instance
   * @param packages Integration Server packages to copy. May be "all" - "all" includes all core packages
   * @param ports Integration Server ports to expose
   * @param useJDK JDK option
   * @param createUser
   * @param healthCheckInterval
   * @param healthCheckTimeout
   * @param healthCheckStartPeriod
   * @param healthCheckRetry
   * @param healthCheckRequired
   * @throws IOException
   */
  protected void makeDockerFile_Base( String instance,  String[] packages,  String[] ports,
      String useJDK,  boolean createUser,  String healthCheckInterval,
       String healthCheckTimeout,  String healthCheckStartPeriod,
      int healthCheckRetry,  boolean healthCheckRequired)
      throws IOException {
    // Convenience entry for callers without a Params: a null baseImage makes the generator fall
    // back to REDHAT_UBI9_MINIMAL, and fields not set here, such as rootFolder and the log
    // settings, keep whatever a new Params holds.
    Params params = new Params();
    params.baseImage = null;
    params.instance = instance;
    params.packages = packages;
    params.ports = ports;
    // getJDKOption converts the text option into the JDKOptions value that decides whether
    // JAVA_HOME, JRE_HOME and the jvm folder are written.
    params.includeJDK = params.getJDKOption( useJDK);
    params.createUser = createUser;
    params.healthCheckRequired = healthCheckRequired;
    params.healthCheckInterval = healthCheckInterval;
    params.healthCheckTimeout = healthCheckTimeout;
    params.healthCheckRetry = healthCheckRetry;
    params.healthCheckStartPeriod = healthCheckStartPeriod;
    makeDockerFile_Base( params);
  }
  
  /**
   * Emits one COPY from the build context (./from) to ${SAG_HOME}/to. When createUser is set, the
   * files are owned by userID:groupID; otherwise Docker's default ownership applies. Example: with
   * the defaults, copy("common/lib/", "common/lib/", ...) prints COPY --chown=1724:1724
   * ./common/lib/ ${SAG_HOME}/common/lib/.
   */
  private void copy(String from, String to, String rootFolder, PrintWriter pw){
    if (createUser) {
      pw.println(String.format("COPY --chown=%s:%s ./%s ${SAG_HOME}/%s", userID, groupID, from, to));
    } else {
      pw.println(String.format("COPY ./%s ${SAG_HOME}/%s", from, to));
    }
  }
  
  /**
   * Uses the same relative path on both sides, so the context layout is mirrored under
   * ${SAG_HOME}.
   */
  private void copy(String file, String rootFolder, PrintWriter pw){
    copy(file, file, rootFolder, pw);
  }
  
  /**
   * Copies like the form above and also queues a recursive chmod for the destination in sb.
   * Example: common/bin/ with 554 appends " chmod -R 554 ${SAG_HOME}/common/bin/;", so after two
   * calls sb reads "RUN chmod -R 554 ${SAG_HOME}/a/; chmod -R 774 ${SAG_HOME}/b/;".
   */
  private void copy(String file, String rootFolder, PrintWriter pw, int permission, StringBuilder sb) { 
    copy(file, file, rootFolder, pw);
    sb.append(" ").append("chmod -R").append(" ").append(permission).append(" ").append("${SAG_HOME}/").append(file).append(";");
  }

  /**
   * Generate a base Docker file for IS.
   *
   * @param params
   * @throws IOException
   */
  public void makeDockerFile_Base( Params params)
      throws IOException {
    // extract params for ease of use
    String baseImage = params.baseImage;
    String instance = params.instance;
    String[] packages = params.packages;
    String[] ports = params.ports;
    Params.JDKOptions includeJDK = params.includeJDK;
    String rootFolder = params.rootFolder;
    String logDestination = params.logDestination;
    String logFormat = params.logFormat;
    // Stored in the field rather than a local because every copy overload reads createUser to
    // decide on --chown.
    createUser = params.createUser;
    String targetConfiguration = params.targetEnv;
    boolean healthCheckRequired = params.healthCheckRequired;
    String healthCheckInterval = params.healthCheckInterval;
    String healthCheckTimeout = params.healthCheckTimeout;
    String healthCheckStartPeriod = params.healthCheckStartPeriod;
    boolean restrictFilePermission = params.restrictFilePermission;
    // Starts as RUN and gains one " chmod -R mode path;" clause per permission-tracked copy; it is
    // written out only when restrictFilePermission is true.
    StringBuilder sb = new StringBuilder( "RUN"); // for restrictFilePermission
    int healthCheckRetry = params.healthCheckRetry;

    // check for bad args
    if ((instance == null) || instance.isEmpty() || (ports == null) || (ports.length == 0)
        || (fileNm == null) || fileNm.isEmpty()) {
      // instance required, ports required, file required
      throw new IllegalArgumentException();
    }

    // create Dockerfile
    File file = new File( fileNm);
    // FileWriter below creates the file anyway and truncates an existing one, so each run replaces
    // the whole Dockerfile.
    if ( !file.exists()) {
      file.createNewFile();
    }
    FileWriter fw = new FileWriter( file);
    PrintWriter pw = new PrintWriter( fw);

    // With no base image given, the minimal image is used, which later also selects microdnf for
    // procps.
    if ((baseImage == null) || baseImage.isEmpty()) {
      baseImage = REDHAT_UBI9_MINIMAL  ;
    }

    // First build stage. When the base is not Alpine, this stage only assembles ${SAG_HOME}; a
    // second FROM further down copies the result into a fresh image.
    pw.println( String.format( "FROM %s", baseImage));
    pw.println();
    pw.println( "MAINTAINER IBM");
    pw.println( String.format( "ENV SAG_HOME %s", rootFolder));
    // The locale is set only for the two UBI flags; other bases keep their own LANG.
    if ( params.ubiIbitBase || params.ubiBase) {
      pw.println( "ENV LANG C.utf8");
    }
    pw.println( String.format( "ENV INSTANCE_NAME %s", instance));
    addLogDestinationAndFormat( pw, logDestination, logFormat);

// Ensure curl is installed
   if ( params.alpineBase || params.alpineIbitBase) {
      // The prebuilt Alpine variant switches to root before apk runs. The following lines add
      // curl, upgrade coreutils and install a glibc package from a downloaded .apk, removing the
      // archive in the same RUN.
      if ( params.alpineIbitBase) {
        pw.println( String.format( "USER %s", "root"));
      }
      pw.println( "RUN apk add curl");
      pw.println( "RUN apk add --upgrade coreutils");
      pw.println( "RUN wget -q -O /etc/apk/keys/sgerrand.rsa.pub https://alpine-pkgs.sgerrand.com/sgerrand.rsa.pub && \\");
      pw.println( "    wget -O /tmp/glibc-2.34-r0.apk https://github.com/sgerrand/alpine-pkg-glibc/releases/download/2.34-r0/glibc-2.34-r0.apk && \\");
      pw.println( "    apk --force-overwrite add /tmp/glibc-2.34-r0.apk && \\");
      pw.println( "    rm /tmp/glibc-2.34-r0.apk");
    }

    // With createUser, the account is made with either the Alpine syntax or the groupadd/useradd
    // syntax, or is skipped on the prebuilt bases that already have it. The mkdir then runs as
    // that user, so the created tree belongs to it. Without createUser, no USER line is written
    // here and the build keeps the base image's user.
    if ( createUser) {
      if ( params.alpineBase) {
          pw.println( String.format( "RUN adduser -u %s -g %s -D -h ${SAG_HOME} %s", userID, groupID, groupName));
      } else if ( params.alpineIbitBase || params.ubiIbitBase) {
        // do nothing as user is already there
      } else {
        pw.println( String.format( "RUN groupadd -g %s %s; useradd -u %s -m -g %s -d ${SAG_HOME} %s", groupID, groupName, userID, groupID, userName));
      }
      pw.println( String.format( "USER %s", userID));
      // Creates the instance skeleton, including packages, cacheStore and db, before any COPY, so
      // these folders exist even when optional copies are skipped.
      pw.println( "RUN mkdir -p ${SAG_HOME}/jvm ${SAG_HOME}/common ${SAG_HOME}/IntegrationServer ${SAG_HOME}/IntegrationServer/instances ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME} ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/packages ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/cacheStore ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/db ${SAG_HOME}/install");
    }

    pw.println();

    String javadir = null;
    String jredir = null;

    // Any JDK option other than NONE places the runtime under jvm/jvm/, or under musl_jdk/jvm/jvm/
    // on the prebuilt Alpine base. With NONE, javadir and jredir stay null, and the second stage
    // tests includeJDK again before using them.
    if (includeJDK != Params.JDKOptions.NONE) {
      javadir = "jvm/jvm/";
      jredir = "jvm/jvm/";
      if ( params.alpineIbitBase) {
        jredir = "musl_jdk/jvm/jvm/";
        javadir = "musl_jdk/jvm/jvm/";
      }      
      // On the plain Alpine base, neither the Java variables nor the jvm folder are written, even
      // though javadir was set.
      if ( !params.alpineBase) {
        pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
        pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
        pw.println();
        copy(javadir, rootFolder, pw, READ_PERMISSION, sb);
      }
    }

    // Runs before the other install folders, so wpm files and its PATH entry precede the product
    // copies.
    checkAndAddWpmInstructions(rootFolder, params, pw,  EXECUTE_PERMISSION, sb);

    copy("install/jars/", rootFolder, pw,  READ_PERMISSION, sb);


    // copy the profile registry
    if (checkIfExists("install/fix/profile/org.eclipse.equinox.p2.engine/profileRegistry/")) {
      // The profile registry is copied without a chmod clause in sb, unlike the other install
      // folders.
      copy("install/fix/profile/org.eclipse.equinox.p2.engine/profileRegistry/", rootFolder, pw);
    }
    // Each optional folder is copied only if checkIfExists finds it under sag.home.dir; when that
    // property is unset, checkIfExists returns true and every optional folder is copied.
    if (checkIfExists("install/profile")) {
      copy("install/profile/" , rootFolder,pw, READ_PERMISSION, sb);
    }
    if (checkIfExists("install/products")) {
      copy("install/products/" ,rootFolder,pw, READ_PERMISSION, sb);
    }
    if (checkIfExists("Licenses/")) {
      copy("Licenses/" , rootFolder,pw, READ_PERMISSION, sb);
    }
    pw.println();
    // Only the exact value localdev declares the instance directory a volume; any other value, or
    // null, skips it.
    if ( targetConfiguration != null && "localdev".equals( targetConfiguration)) {
      pw.println();
      pw.println("VOLUME " + rootFolder + "/IntegrationServer/instances/${INSTANCE_NAME}");
    }
    pw.println();

    // common/bin, conf, db, lib and runtime are copied unconditionally, the four event and
    // metering folders only when present, and among these only metering gets the 774 mode.
    copy("common/bin/", rootFolder, pw, READ_PERMISSION, sb);
    copy("common/conf/", rootFolder, pw, READ_PERMISSION, sb);
    copy("common/db/", rootFolder, pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/DigitalEventServices"))
      copy("common/DigitalEventServices/"  ,rootFolder,pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/EventTypeStore"))
      copy("common/EventTypeStore/"  ,rootFolder,pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/EventPersistence"))
      copy("common/EventPersistence/"  ,rootFolder,pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/metering"))
      copy("common/metering/", rootFolder,pw,  EXECUTE_PERMISSION, sb);
    copy("common/lib/"  ,rootFolder,pw, READ_PERMISSION, sb);
    copy("common/runtime/" ,rootFolder,pw,  READ_PERMISSION, sb);
    pw.println();

    // WS-Stack in the instance image is copied whole and gets no chmod clause.
    copy("WS-Stack/",rootFolder,pw );

    // The update-manager readme goes to ${SAG_HOME}/readme/ rather than its own path, so its chmod
    // clause is appended by hand with that destination instead of through the permission-tracking
    // copy.
    if ( checkIfExists("SAGUpdateManager/UpdateManager/readme")) {
      pw.println();

      copy("SAGUpdateManager/UpdateManager/readme/",  "readme/",rootFolder,pw );
      sb.append(" ").append("chmod -R").append(" ").append(READ_PERMISSION).append(" ").append("${SAG_HOME}/").append("readme/").append(";");
    }
    pw.println();

    copy("IntegrationServer/bin/", rootFolder, pw, EXECUTE_PERMISSION, sb);
    copy("IntegrationServer/lib/", rootFolder, pw, READ_PERMISSION, sb);
    copy("IntegrationServer/updates/",rootFolder, pw, READ_PERMISSION, sb);
    copy("IntegrationServer/docker/",rootFolder, pw, READ_PERMISSION, sb);
    if (checkIfExists("IntegrationServer/features")) {
      copy("IntegrationServer/features/",rootFolder, pw, READ_PERMISSION, sb);
    }
    // application.properties and the log4j2 override are single files, copied without chmod.
    if (checkIfExists("IntegrationServer/application.properties")) {
      copy("IntegrationServer/application.properties",rootFolder,pw );
    }
    pw.println();
    if (checkIfExists("IntegrationServer/.tc.custom.log4j2.properties")) {
      copy("IntegrationServer/.tc.custom.log4j2.properties",rootFolder,pw );
    }
    pw.println();

    // Instance paths keep the literal ${INSTANCE_NAME}, which Docker expands from the ENV line
    // written earlier; replicate, db and config get 774, the rest 554.
    copy("IntegrationServer/instances/${INSTANCE_NAME}/web/",rootFolder,pw, READ_PERMISSION, sb);
    copy("IntegrationServer/instances/${INSTANCE_NAME}/updates/", rootFolder, pw,  READ_PERMISSION, sb);
    copy("IntegrationServer/instances/${INSTANCE_NAME}/replicate/", rootFolder, pw,  EXECUTE_PERMISSION, sb);
    copy("IntegrationServer/instances/${INSTANCE_NAME}/lib/", rootFolder, pw,  READ_PERMISSION, sb);
    // The existence check needs the real instance name because it inspects the local disk, while
    // the COPY source keeps the placeholder.
    if ( checkIfExists("IntegrationServer/instances/" + instance + "/db")) {
      copy("IntegrationServer/instances/${INSTANCE_NAME}/db/", rootFolder,pw,  EXECUTE_PERMISSION,sb);
    }
    copy("IntegrationServer/instances/${INSTANCE_NAME}/config/", rootFolder, pw,  EXECUTE_PERMISSION, sb);
    if ( checkIfExists("IntegrationServer/instances/" + instance + "/application.properties")) {
      copy("IntegrationServer/instances/${INSTANCE_NAME}/application.properties",rootFolder, pw);
    }
    pw.println();

    // copy packages subdirectories
    if ((packages == null) || (packages.length == 0) || packages[0].equalsIgnoreCase( "all")) {
      // A missing or empty list, or a first entry equal to all in any case, is replaced by Default
      // plus every Wm* directory of the instance; entries after a leading all are ignored.
      packages = getAllCorePackages( instance);
    }
    for (String pkg: packages) {
      // Packages get 774. Example: WmPublic adds COPY
      // ./IntegrationServer/instances/${INSTANCE_NAME}/packages/WmPublic/ to the same path under
      // ${SAG_HOME}.
      printBasePackageCopyStatement(pw, pkg, rootFolder, EXECUTE_PERMISSION, sb);
    }
    pw.println();
    // copy instance config files
    copy("IntegrationServer/instances/is_instance.xml",rootFolder,pw );
    // The instance helper files at instances level are always copied, with no chmod, so they must
    // be present in the build context.
    copy("IntegrationServer/instances/template.zip",rootFolder,pw );

    // The instance's custom_wrapper.conf is stored as a template at instances level rather than in
    // the instance configuration folder.
    copy("IntegrationServer/instances/${INSTANCE_NAME}/configuration/custom_wrapper.conf","IntegrationServer/instances/custom_wrapper.conf.template",rootFolder,pw);

    copy("IntegrationServer/instances/wrapper-is-license.conf",rootFolder,pw );

    pw.println();

    // All queued chmod clauses become a single RUN here, after every copy they refer to and before
    // the container update scripts run.
    restrictFilePermissionInDockerfile(pw, restrictFilePermission, sb.toString());

    for ( String str: WPM_SAMPLE_LINUX ) {
      pw.println( str);
    }

    pw.println();

    copy("IntegrationServer/instances/is_instance.sh",rootFolder,pw );
    // print, print and println build one RUN line: delete repository4.cnf, run is_container.sh
    // updateDockerConfigFiles with the instance and root directories, then run is_instance.sh
    // containerUpdate. The semicolons let each step run even if the previous one fails.
    pw.print( "RUN rm -f " + rootFolder + "/IntegrationServer/instances/${INSTANCE_NAME}/config/repository4.cnf;");
    pw.print( " cd " + rootFolder + "/IntegrationServer/docker; ./is_container.sh updateDockerConfigFiles -Dinstance.name=${INSTANCE_NAME} -Ddocker.isHomeDir=${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME} -Ddocker.rootDir=${SAG_HOME};");
    pw.println( " cd " + rootFolder + "/IntegrationServer/instances; ./is_instance.sh containerUpdate -Dinstance.name=${INSTANCE_NAME} -Dinstall.inContainer=true");
    pw.println();
    // Paths here are relative to the install root named by sag.home.dir; the helper returns a
    // space-separated list already prefixed with rootFolder.
    String vulnerableJar = "/IntegrationServer/docker/vulnerablejars.txt";
    String resp = findDuplicatesAndDelete(rootFolder, vulnerableFileList, vulnerableJar);
    // A null or blank result means no jar qualified, and no rm line is written.
    Optional<String> ostr = Optional.ofNullable(resp).filter(o -> !o.isBlank());
    if (!ostr.isEmpty()) {
      pw.print("RUN rm -f " + resp + ";");
      pw.println();
    }
    String forceDelVulJar = "/IntegrationServer/docker/forcedeletevulnerablejars.txt";
    // Second pass for jars that are removed whenever present, regardless of other versions. A path
    // found by both passes is listed in two RUN lines, and rm -f ignores the already deleted file.
    String respString = forceDeleteVulerableJars(rootFolder, forceDeleteVulnerableFileList, forceDelVulJar);
    Optional<String> optionalString = Optional.ofNullable(respString).filter(o -> !o.isBlank());
    if (!optionalString.isEmpty()) {
      pw.print("RUN rm -f " + optionalString.get() + ";");
      pw.println();
    }

    pw.println();

    String primaryPort = null;

    // Non-Alpine bases get a second stage. The first stage ends by giving group 0 the owner's
    // rights on ${SAG_HOME}, and that tree is then copied into a clean image with COPY --from=0.
    // Alpine bases stay single-stage and skip this block.
    if ( !params.alpineBase && !params.alpineIbitBase) {
      pw.println("USER root");
      pw.println("RUN chgrp -R 0 ${SAG_HOME} && chmod -R g=u ${SAG_HOME}");
      pw.println("LABEL com.talrero.is.product=IntegrationServerOpenShiftBase");
      pw.println();

      // The second stage repeats FROM, ENV and the log settings because nothing carries over from
      // stage 0 except the copied directory; JAVA_HOME and JRE_HOME reuse the javadir and jredir
      // chosen above.
      pw.println( String.format( "FROM %s", baseImage));
      pw.println();
      pw.println("MAINTAINER IBM");
      pw.println(String.format("ENV SAG_HOME %s", rootFolder));
      pw.println( String.format( "ENV INSTANCE_NAME %s", instance));
      addLogDestinationAndFormat(pw, logDestination, logFormat);
      if (includeJDK != Params.JDKOptions.NONE) {
        pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
        pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
      }

      pw.println();
      pw.println("USER root");
      // The copy runs as root; the following chgrp and chmod touch only the top directory, since
      // the recursive change was made before the copy.
      pw.println("COPY --from=0 ${SAG_HOME} ${SAG_HOME}");
      pw.println("RUN chgrp 0 ${SAG_HOME} && chmod g=u ${SAG_HOME}");

      // Picks the package tool for procps by base image: the minimal image uses microdnf, the UBI8
      // or UBI9 names use yum, and any other image installs nothing. Minimal is tested first
      // because two of its registry names contain a UBI9 registry name.
      if ( REDHAT_UBI9_MINIMAL.equals( baseImage)
          || Arrays.stream(REDHAT_UBI9_MINIMAL_CONTAINER_REGISTRIES).anyMatch(baseImage::contains)
      ) {
        pw.println( "RUN microdnf install -y procps");
      } else if ( REDHAT_UBI8.equals( baseImage)
          || Arrays.stream(REDHAT_UBI8_CONTAINER_REGISTRIES).anyMatch(baseImage::contains)
          || REDHAT_UBI9.equals( baseImage)
          || Arrays.stream(REDHAT_UBI9_CONTAINER_REGISTRIES).anyMatch(baseImage::contains)
      ) {
        pw.println( "RUN yum install -y procps && yum clean all");
      }

      // The same three user-creation branches as in the first stage.
      if ( createUser) {
        if ( params.alpineBase) {
            pw.println( String.format( "RUN adduser -u %s -g %s -D -h ${SAG_HOME} %s", userID, groupID, groupName));
        } else if ( params.alpineIbitBase || params.ubiIbitBase) {
          // do nothing as user is already there
        } else {
          pw.println( String.format( "RUN groupadd -g %s %s; useradd -u %s -m -g %s -d ${SAG_HOME} %s", groupID, groupName, userID, groupID, userName));
        }
      }
      // USER is written in the second stage whether or not createUser created the account here.
      pw.println( String.format( "USER %s", userID));

      pw.println();
      
    }
    pw.println();

    // EXPOSE ports
    for (String port: ports) {
      // Writes one EXPOSE per entry in the given order; ports are not parsed, so any text is
      // written as is.
      printExposeStatement(pw, port);
      if (primaryPort == null) {
        primaryPort = port;
      }
    }

    pw.println();

    // Interval, timeout and start period are inserted as given, and a null value prints as null;
    // the retry count is an int.
    if (healthCheckRequired) {
      pw.println("HEALTHCHECK --interval=" + healthCheckInterval + " --timeout=" + healthCheckTimeout + " --start-period="
          + healthCheckStartPeriod + " --retries=" + healthCheckRetry + " CMD [\"" + rootFolder
          + "/IntegrationServer/bin/health-check.sh\"] ${SAG_IS_HTTP_PORT} ${SAG_IS_HTTPS_PORT} || exit 1");
    }
    // The container always starts through startContainer.sh under rootFolder, written in exec
    // form.
    pw.println("ENTRYPOINT [\"" + rootFolder + "/IntegrationServer/bin/startContainer.sh\"]");

    // Closing the PrintWriter flushes and closes the FileWriter; the Dockerfile is complete on
    // disk only after this point.
    pw.close();
  }
  
  /**
   * Writes the collected chmod line only when restriction is requested; otherwise the copied files
   * keep the modes they had in the build context.
   */
  private void restrictFilePermissionInDockerfile(PrintWriter pw, boolean restrictFilePermission, String command) {
    if(restrictFilePermission)
    pw.println(command);
  }

  /**
   * Each setting becomes an ENV line only when it is non-null and not blank; both generators call
   * this again in the second stage because ENV does not cross stages.
   */
  private void addLogDestinationAndFormat(PrintWriter pw, String logDestination, String logFormat) {
    if (null != logDestination && !logDestination.isBlank()) {
      pw.println( String.format("ENV WM_IS_LOG_DESTINATION %s", logDestination));
    }
    if ( (null != logFormat && !logFormat.isBlank())) {
      pw.println( String.format( "ENV LOG_FORMAT %s", logFormat));
    }
  }

  /**
   * Lists jars to delete unconditionally: every fixed path, and every line of the text file, that
   * exists as a regular file under sag.home.dir, each prefixed with rootFolder and followed by a
   * space. Example: with the one fixed entry present, the result is rootFolder plus that path plus
   * a space.
   */
  private String forceDeleteVulerableJars(String rootFolder, List<String> forceDeleteVulnerableFileList,
      String vulnerableJar) {

    StringBuilder sbf = new StringBuilder("");
    // If sag.home.dir is unset, homeDir is null and concatenation yields paths starting with the
    // text null.
    String homeDir = System.getProperty("sag.home.dir");
    String vulnerableJarFilePath = homeDir + vulnerableJar;
    forceDeleteVulnerableFileList.forEach(fullFileName -> {
      String fullFilePath1 = homeDir + fullFileName;
      // Cuts after the last slash to get the parent directory; both the directory and the file
      // must exist for an entry to be listed.
      String filePath1 = fullFilePath1.substring(0, fullFilePath1.lastIndexOf("/") + 1);
      File parentDirectory1 = new File(filePath1);
      File regularFile1 = new File(fullFilePath1);
      if (parentDirectory1.isDirectory() && regularFile1.isFile()) {

          sbf.append(rootFolder + fullFileName).append(" ");

      }
    });
    File file = new File(vulnerableJarFilePath);
    // The extra list is optional; with no file, only the fixed entries count.
    if (file.isFile()) {
     BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();

            // Reading stops at end of file or at the first empty or all-space line, so entries
            // after a blank line are never checked. Lines are used untrimmed, so trailing spaces
            // make the path miss.
            while (line != null && !line.trim().isEmpty()) {
                String fullFilePath = homeDir + line;
                String filePath = fullFilePath.substring(0, fullFilePath.lastIndexOf("/") + 1);
                File parentDirectory = new File(filePath);
                File regularFile = new File(fullFilePath);
                if (parentDirectory.isDirectory() && regularFile.isFile() ) { 
                    sbf.append(rootFolder + line).append(" ");
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            // Read errors are reported on standard error, and whatever was collected so far is
            // still returned.
            System.err.println("\n" + e.getLocalizedMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    System.err.println("\n" + e.getLocalizedMessage());
                }
            }
        }
    }
    return sbf.toString();
  }

  /**
   * Find duplicate vulnerable jars and list the old ones for deletion
   * @param rootFolder
   * @param vulnerableFileList
   * @param vulnerableJar
   * @return
   */
  private String findDuplicatesAndDelete(String rootFolder, List<String> vulnerableFileList,
      String vulnerableJar) {

    // Only builds the list; nothing is deleted here, and the caller turns the result into RUN rm
    // -f.
    StringBuilder sbf = new StringBuilder("");
    String homeDir = System.getProperty("sag.home.dir");
    vulnerableFileList.forEach(fullFileName -> {
      String fullFilePath1 = homeDir + fullFileName;
      String fileName1 = fullFilePath1.substring(fullFilePath1.lastIndexOf("/") + 1, fullFilePath1.length());
      // The prefix is the file name up to and including its first underscore:
      // org.yaml.snakeyaml_1.30.0.jar gives org.yaml.snakeyaml_. A name with no underscore gives
      // an empty prefix, which matches every file in the directory.
      String filePrefix1 = fileName1.substring(0, fileName1.indexOf("_") + 1);
      String filePath1 = fullFilePath1.substring(0, fullFilePath1.lastIndexOf("/") + 1);
      File parentDirectory1 = new File(filePath1);
      File regularFile1 = new File(fullFilePath1);
      if (parentDirectory1.isDirectory() && regularFile1.isFile()) {
        // The prefix is used as a regular expression followed by .*, so its dots match any
        // character.
        List<String> files1 = Arrays.stream(parentDirectory1.listFiles(file -> file.getName().matches(filePrefix1 + ".*")))
            .map(f -> f.getAbsolutePath()).toList();
        // The listed jar always matches itself, so a size above 1 means at least one other version
        // sits beside it; only then is the listed one queued.
        if (files1.size() > 1) {
          sbf.append(rootFolder + fullFileName).append(" ");
        }

      }

    });

    // The optional text file is checked next, with its own rule split below.
    String vulnerableJarFilePath = homeDir + vulnerableJar;
      File file = new File(vulnerableJarFilePath);
      if (file.isFile()) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // Same stop rule as in forceDeleteVulerableJars: the first blank line ends the list.
            while (line != null && !line.trim().isEmpty()) {
                String fullFilePath = homeDir + line;
                String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1, fullFilePath.length());
                String filePrefix = fileName.substring(0, fileName.indexOf("_") + 1);
                String filePath = fullFilePath.substring(0, fullFilePath.lastIndexOf("/") + 1);
                File parentDirectory = new File(filePath);
                File regularFile = new File(fullFilePath);
                if (parentDirectory.isDirectory() && regularFile.isFile()) {
                    // Only entries under /common/runtime/bundles/ need another version beside
                    // them; any other listed file that exists is queued directly. Example: an
                    // existing /IntegrationServer/lib jar is listed, while a bundles jar with no
                    // sibling version is kept.
                    if (line.contains("/common/runtime/bundles/")) {
                        List<String> files = Arrays.stream(parentDirectory.listFiles(f -> f.getName().matches(filePrefix + ".*")))
                            .map(f -> f.getAbsolutePath()).toList();
                        if (files.size() > 1) {
                            sbf.append(rootFolder + line).append(" ");
                        }
                    } else {
                        sbf.append(rootFolder + line).append(" ");
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            System.err.println("\n" + e.getLocalizedMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    System.err.println("\n" + e.getLocalizedMessage());
                }
            }
        }
      }
    // The result is space-separated with a trailing space, or empty when nothing qualified.
    return sbf.toString();
  }

  /**
   * Generate a base Docker file for Microservice runtime.
   *
   * @param params
   * @throws IOException
   */
  public void makeDockerFile_BaseMSR( Params params)
      throws IOException {
    // extract params for ease of use
    String baseImage = params.baseImage;
    // Same flow as the instance base generator but for a single runtime: no instance name is
    // needed or written, and all paths sit directly under IntegrationServer.
    String[] packages = params.packages;
    String[] ports = params.ports;
    Params.JDKOptions includeJDK = params.includeJDK;
    String rootFolder = params.rootFolder;
    String logDestination = params.logDestination;
    String logFormat = params.logFormat;
    createUser = params.createUser;
    String[] excludeComponents = params.excludeComponents;
    boolean healthCheckRequired = params.healthCheckRequired;
    String healthCheckInterval = params.healthCheckInterval;
    String healthCheckTimeout = params.healthCheckTimeout;
    String healthCheckStartPeriod = params.healthCheckStartPeriod;
    int healthCheckRetry = params.healthCheckRetry;
    boolean restrictFilePermission = params.restrictFilePermission;
    StringBuilder sb = new StringBuilder( "RUN"); // for restrictFilePermission
    // check for bad args
    if ((ports == null) || (ports.length == 0)
        || (fileNm == null) || fileNm.isEmpty()) {
      // ports required, file required
      throw new IllegalArgumentException();
    }

    // create Dockerfile
    File file = new File( fileNm);
    if ( !file.exists()) {
      file.createNewFile();
    }
    FileWriter fw = new FileWriter( file);
    PrintWriter pw = new PrintWriter( fw);

    if ((baseImage == null) || baseImage.isEmpty()) {
      baseImage = REDHAT_UBI9_MINIMAL  ;
    }

    pw.println( String.format( "FROM %s", baseImage));
    pw.println();
    pw.println( "MAINTAINER IBM");
    pw.println( String.format( "ENV SAG_HOME %s", rootFolder));
    if ( params.ubiIbitBase || params.ubiBase) {
      pw.println( "ENV LANG C.utf8");
    }

// Ensure curl is installed
   if ( params.alpineBase || params.alpineIbitBase) {
      if ( params.alpineIbitBase) {
        pw.println( String.format( "USER %s", "root"));
      }
      pw.println( "RUN apk add curl");
      pw.println( "RUN apk add --upgrade coreutils");
      pw.println( "RUN wget -q -O /etc/apk/keys/sgerrand.rsa.pub https://alpine-pkgs.sgerrand.com/sgerrand.rsa.pub && \\");
      // On Alpine bases this generator installs a gcompat package instead of glibc and preloads
      // its library through LD_PRELOAD, so glibc-linked binaries can load.
      pw.println( "    wget -O /tmp/gcompat-1.0.0-r2.apk http://dl-cdn.alpinelinux.org/alpine/v3.14/community/x86_64/gcompat-1.0.0-r2.apk && \\");
      pw.println( "    apk add /tmp/gcompat-1.0.0-r2.apk && \\");
      pw.println( "    rm /tmp/gcompat-1.0.0-r2.apk"); 
      pw.println( "ENV LD_PRELOAD=/lib/libgcompat.so.0");
    }

    if ( createUser) {
      if ( params.alpineBase) {
          pw.println( String.format( "RUN adduser -u %s -g %s -D -h ${SAG_HOME} %s", userID, groupID, groupName));
      } else if ( params.alpineIbitBase || params.ubiIbitBase) {
        // do nothing as user is already there
      } else {
        pw.println( String.format( "RUN groupadd -g %s %s; useradd -u %s -m -g %s -d ${SAG_HOME} %s", groupID, groupName, userID, groupID, userName));
      }
      pw.println( String.format( "USER %s", userID));
      // These directories mirror the runtime layout without an instances level.
      pw.println( "RUN mkdir -p ${SAG_HOME}/jvm ${SAG_HOME}/common ${SAG_HOME}/IntegrationServer ${SAG_HOME}/IntegrationServer/packages ${SAG_HOME}/IntegrationServer/cacheStore ${SAG_HOME}/IntegrationServer/db ${SAG_HOME}/install");
    }

    pw.println();

    String javadir = null;
    String jredir = null;

    if (includeJDK != Params.JDKOptions.NONE) {
      javadir = "jvm/jvm/";
      jredir = "jvm/jvm/";
      if ( params.alpineIbitBase) {
        jredir = "musl_jdk/jvm/jvm/";
        javadir = "musl_jdk/jvm/jvm/";
      }      
      if ( !params.alpineBase) {
        pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
        pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
        pw.println();
        copy(javadir, rootFolder, pw, READ_PERMISSION, sb);
      }
    }

    checkAndAddWpmInstructions(rootFolder, params, pw,  EXECUTE_PERMISSION, sb);

    // Unlike the instance base, install/jars and the install profile folders are not copied here.
    if (checkIfExists("install/products")) {
      copy("install/products/" ,rootFolder,pw, READ_PERMISSION, sb);
    }
    if (checkIfExists("Licenses/")) {
      copy("Licenses/" , rootFolder,pw, READ_PERMISSION, sb);
    }
    pw.println();
    String targetConfiguration = params.targetEnv;
    if ( targetConfiguration != null && "localdev".equals( targetConfiguration)) {
      pw.println();
      // For localdev, the whole IntegrationServer folder becomes a volume, since the runtime has
      // no instance subfolder.
      pw.println("VOLUME " + rootFolder + "/IntegrationServer");
    }
    pw.println();

    copy("common/bin/", rootFolder, pw, READ_PERMISSION, sb);
    copy("common/conf/", rootFolder, pw, READ_PERMISSION, sb);
    copy("common/db/", rootFolder, pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/DigitalEventServices"))
      copy("common/DigitalEventServices/"  ,rootFolder,pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/EventTypeStore"))
      copy("common/EventTypeStore/"  ,rootFolder,pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/EventPersistence"))
      copy("common/EventPersistence/"  ,rootFolder,pw, READ_PERMISSION, sb);
    if ( checkIfExists("common/metering"))
      copy("common/metering/", rootFolder,pw,  EXECUTE_PERMISSION, sb);
    copy("common/lib/"  ,rootFolder,pw, READ_PERMISSION, sb);
    // Records the exclusion list as a Dockerfile comment; Arrays.toString prints null when no list
    // was given.
    pw.println("# excludeComponents input param = " + Arrays.toString(excludeComponents));
    // copy the whole WS-Stack unless web services are excluded
    if (!isExcluded("WebServices", excludeComponents)) {
      // isExcluded matches WebServices case-insensitively after trimming; only then is WS-Stack
      // reduced to the mandatory jars.
      copy("WS-Stack/",rootFolder,pw, READ_PERMISSION, sb);
    } else {
      // only selective jars
      for( String jarName:WS_STACK_MANDATORY_JARS) {
        // Wildcard sources copy every matching jar into the lib folder, and these copies queue no
        // chmod clause. Example: axiom-api becomes COPY ./WS-Stack/lib/axiom-api*.jar
        // ${SAG_HOME}/WS-Stack/lib/.
        copy("WS-Stack/lib/" + jarName.trim() + "*.jar", "WS-Stack/lib/", rootFolder, pw);
      }
    }

    if ( checkIfExists("SAGUpdateManager/UpdateManager/readme")) {
      pw.println();
      copy("SAGUpdateManager/UpdateManager/readme/",  "readme/",rootFolder,pw );
      sb.append(" ").append("chmod -R").append(" ").append(READ_PERMISSION).append(" ").append("${SAG_HOME}/").append("readme/").append(";");
    }
    pw.println();

    copy("IntegrationServer/bin/", rootFolder, pw, EXECUTE_PERMISSION, sb);
    copy("IntegrationServer/lib/", rootFolder, pw, READ_PERMISSION, sb);
    copy("IntegrationServer/updates/",rootFolder, pw, READ_PERMISSION, sb);
    copy("IntegrationServer/web/" ,rootFolder,pw, READ_PERMISSION, sb);
    copy("IntegrationServer/docker/",rootFolder, pw, READ_PERMISSION, sb);

    if ( checkIfExists("IntegrationServer/replicate")) {
      copy("IntegrationServer/replicate/" , rootFolder,pw, EXECUTE_PERMISSION, sb);
    }

    if (checkIfExists("IntegrationServer/features")) {
      // features gets 774 here, while the instance base gives it 554.
      copy("IntegrationServer/features/",rootFolder, pw, EXECUTE_PERMISSION, sb);
    }
    if (checkIfExists("IntegrationServer/application.properties")) {
      copy("IntegrationServer/application.properties",rootFolder,pw );
    }
    pw.println();
    if (checkIfExists("IntegrationServer/.tc.custom.log4j2.properties")) {
      copy("IntegrationServer/.tc.custom.log4j2.properties",rootFolder,pw );
    }
    pw.println();
    if ( checkIfExists("IntegrationServer/db")) {
      copy("IntegrationServer/db/", rootFolder,pw,  EXECUTE_PERMISSION,sb);
    }
    copy("IntegrationServer/config/", rootFolder, pw,  EXECUTE_PERMISSION, sb);

    pw.println();

    // copy packages subdirectories
    if ((packages == null) || (packages.length == 0) || packages[0].equalsIgnoreCase( "all")) {
      // Core packages come from IntegrationServer/packages, since no instance is passed.
      packages = getAllCorePackages();
    }
    for (String pkg: packages) {
      printBasePackageCopyStatementMSR(pw, pkg, rootFolder, EXECUTE_PERMISSION, sb);
    }
    pw.println();

    for ( String str: WPM_SAMPLE_LINUX ) {
      pw.println( str);
    }

    pw.println();

    // Only the Docker config update runs here; there is no instance step and no repository4.cnf
    // removal.
    pw.print( "RUN cd " + rootFolder + "/IntegrationServer/docker; ./is_container.sh updateDockerConfigFiles -Ddocker.isHomeDir=${SAG_HOME}/IntegrationServer -Ddocker.rootDir=${SAG_HOME};");
    pw.println();
    String vulnerableJar = "/IntegrationServer/docker/vulnerablejars.txt";
    String resp = findDuplicatesAndDelete(rootFolder, vulnerableFileList, vulnerableJar);
    Optional<String> ostr = Optional.ofNullable(resp).filter(o -> !o.isBlank());
    if (!ostr.isEmpty()) {
      pw.print("RUN rm -f " + resp + ";");
      pw.println();
    }
    String forceDelVulJar = "/IntegrationServer/docker/forcedeletevulnerablejars.txt";
    String respString = forceDeleteVulerableJars(rootFolder, forceDeleteVulnerableFileList, forceDelVulJar);
    Optional<String> optionalString = Optional.ofNullable(respString).filter(o -> !o.isBlank());
    if (!optionalString.isEmpty()) {
      pw.print("RUN rm -f " + optionalString.get() + ";");
      pw.println();
    }
    pw.println();
    // The chmod line is written after the jar removal, so any rm -f runs before permissions are
    // tightened.
    restrictFilePermissionInDockerfile(pw, restrictFilePermission, sb.toString());
    String primaryPort = null;

    // The second stage is written for every base here, Alpine included, unlike the instance
    // generator.
    pw.println("USER root");
    pw.println("RUN chgrp -R 0 ${SAG_HOME} && chmod -R g=u ${SAG_HOME}");
    pw.println("LABEL com.talrero.is.product=IntegrationServerOpenShiftBase");
    pw.println();

    pw.println( String.format( "FROM %s", baseImage));
    pw.println();
    pw.println("MAINTAINER IBM");
    pw.println(String.format("ENV SAG_HOME %s", rootFolder));
    addLogDestinationAndFormat(pw, logDestination, logFormat);
    // On plain Alpine, the Java variables are left out of this stage as they were in the first.
    if (includeJDK != Params.JDKOptions.NONE) {
      if ( !params.alpineBase) {
        pw.println(String.format("ENV JAVA_HOME ${SAG_HOME}/%s", javadir));
        pw.println(String.format("ENV JRE_HOME ${SAG_HOME}/%s", jredir));
      }
    }

    pw.println();
    pw.println("USER root");
    pw.println("COPY --from=0 ${SAG_HOME} ${SAG_HOME}");
    pw.println("RUN chgrp 0 ${SAG_HOME} && chmod g=u ${SAG_HOME}");

    // The same three user-creation branches as in the first stage.
    if ( createUser) {
      if ( params.alpineBase) {
          pw.println( String.format( "RUN adduser -u %s -g %s -D -h ${SAG_HOME} %s", userID, groupID, groupName));
      } else if ( params.alpineIbitBase || params.ubiIbitBase) {
        // do nothing as user is already there
      } else {
        pw.println( String.format( "RUN groupadd -g %s %s; useradd -u %s -m -g %s -d ${SAG_HOME} %s", groupID, groupName, userID, groupID, userName));
      }
    }
    pw.println( String.format( "USER %s", userID));
    pw.println();

    // EXPOSE ports
    for (String port: ports) {
      printExposeStatement(pw, port);
      if (primaryPort == null) {
        primaryPort = port;
      }
    }

    pw.println();

    if (healthCheckRequired) {
      pw.println("HEALTHCHECK --interval=" + healthCheckInterval + " --timeout=" + healthCheckTimeout + " --start-period="
          + healthCheckStartPeriod + " --retries=" + healthCheckRetry + " CMD [\"" + rootFolder
          + "/IntegrationServer/bin/health-check.sh\"] ${SAG_IS_HTTP_PORT} ${SAG_IS_HTTPS_PORT} || exit 1");
    }
    pw.println("ENTRYPOINT [\"" + rootFolder + "/IntegrationServer/bin/startContainer.sh\"]");

    pw.close();
  }


  /**
   * generate a package docker file for Integration Server
   *
   * @param baseImage base image to use
   * @param instance Integration Server instance
   * @param packages Integration Server package to copy, may be "all" - "all" includes all non-core packages
   * @param createUser
   * @throws IOException
   */
  protected void makeDockerFile_Packages( String baseImage, String instance,  String[]  packages,  boolean createUser)
      throws IOException {
    // Leaves rootFolder and the other fields at the values of a new Params.
    Params params = new Params();
    params.baseImage = baseImage;
    params.instance = instance;
    params.packages = packages;
    params.createUser = createUser;
    makeDockerFile_Packages( params);
  }

  /**
   * generate a package docker file for Integration Server
   * @param baseImage
   * @param instance
   * @param packages
   * @throws IOException
   */
  protected void makeDockerFile_Packages( String baseImage, String instance,  String[]  packages)
      throws IOException {
    // Defaults createUser to true, so package copies are owned by userID:groupID.
    makeDockerFile_Packages( baseImage, instance, packages, true);
  }

  /**
   * Generate a package Docker file for IS.
   *
   * @param params
   * @throws IOException
   */
  public void makeDockerFile_Packages( Params params)
      throws IOException {
    // extract params for ease of use
    String baseImage = params.baseImage;
    // Package images are layered on an existing image: only FROM, the maintainer line and COPY
    // lines are written, with no ENV, USER or entrypoint.
    String instance = params.instance;
    String[] packages = params.packages;
    String rootFolder = params.rootFolder;
    createUser = params.createUser;
    
    // check for bad args
    if ((instance == null) || instance.isEmpty()
        || (baseImage == null) || baseImage.isEmpty()) {
      // instance required, baseImage required
      throw new IllegalArgumentException();
    }

    // create Dockerfile
    File file = new File( fileNm);
    if ( !file.exists()) {
      file.createNewFile();
    }
    FileWriter fw = new FileWriter( file);
    PrintWriter pw = new PrintWriter( fw);

    pw.println( String.format( "FROM %s", baseImage));
    pw.println();
    pw.println( "MAINTAINER IBM");
    pw.println();

    // copy packages subdirectories, all packages, not IS instance configuration
    if ((packages == null) || (packages.length == 0) || packages[0].equalsIgnoreCase( "all")) {
      // With no list or a leading all, every directory in the instance packages folder except
      // Default and Wm* is taken from the local install that getPackagesDir finds.
      packages = getAllNonCorePackages( instance);
    }
    for (String pkg: packages) {
      // Each package is copied from <pkg>/ at the build-context root into the instance packages
      // folder. Example: Purchasing becomes COPY ./Purchasing/
      // ${SAG_HOME}/IntegrationServer/instances/${INSTANCE_NAME}/packages/Purchasing/, which
      // Docker expands only if the base image defines SAG_HOME and INSTANCE_NAME.
      printPackageCopyStatement(pw, instance, pkg, rootFolder);
    }

    pw.close();
  }

  /**
   * Generate a package Docker file for Microservice runtime.
   *
   * @param params
   * @throws IOException
   */
  public void makeDockerFile_PackagesMSR( Params params)
      throws IOException {
    // extract params for ease of use
    String baseImage = params.baseImage;
    // The runtime variant needs no instance; packages land in IntegrationServer/packages.
    String[] packages = params.packages;
    String rootFolder = params.rootFolder;
    createUser = params.createUser;
    
    // check for bad args
    if ((baseImage == null) || baseImage.isEmpty()) {
      // baseImage required
      throw new IllegalArgumentException();
    }

    // create Dockerfile
    File file = new File( fileNm);
    if ( !file.exists()) {
      file.createNewFile();
    }
    FileWriter fw = new FileWriter( file);
    PrintWriter pw = new PrintWriter( fw);

    pw.println( String.format( "FROM %s", baseImage));
    pw.println();
    pw.println( "MAINTAINER IBM");
    pw.println();

    // copy packages subdirectories, all packages, not IS instance configuration
    if ((packages == null) || (packages.length == 0) || packages[0].equalsIgnoreCase( "all")) {
      packages = getAllNonCorePackages();
    }
    for (String pkg: packages) {
      printPackageCopyStatementMSR(pw, pkg, rootFolder);
    }

    pw.close();
  }

  /**
   * show usage
   * @param ps
   */
  public static void showUsage( PrintStream ps) {
    ps.println();
    ps.println( "USAGE: java com.talrero.is.docker.DockerfileMaker COMMAND OPTIONS");
    ps.println();
    ps.println( "COMMAND:");
    ps.println( "  base                Generate a base Integration Server Dockerfile.");
    ps.println( "  package             Generate a package Integration Server Dockerfile.");
    ps.println( "  help                Display this usage message.");
    ps.println();
    ps.println( "OPTIONS:");
    ps.println( "  -i    (--instance)  name of Integration Server instance");
    ps.println( "  -f    (--file)      name of the Dockerfile to create");
    ps.println( "  -pkg  (--packages)  all|comma separated list of Integration Server packages;");
    ps.println( "                      With the base command, \"all\" (the default) includes all");
    ps.println( "                      core packages (Default and Wm*)");
    ps.println( "                      With the package command, \"all\" (the default) includes all");
    ps.println( "                      non-core packages (every package except Default and Wm*)");
    ps.println( "  -p    (--ports)     comma separated list of ports to expose");
    ps.println( "  -jdk                true|false; true to use the full JDK");
    ps.println( "                      false (the default) to use the JRE");
    ps.println( "  -m    (--from)      base image to use in the generated Dockerfile's FROM command");
    ps.println();
    ps.println( "-i, -f and -p are required with the base command.");
    ps.println( "-pkg and -jdk are optional with the base command.");
    ps.println();
    ps.println( "-i, -f, -m are required with the package command.");
    ps.println( "-pkg is optional with the package command.");
    ps.println( "-p and -jdk are ignored if used with the package command.");
    ps.println();
    ps.println( "Invalid options will be ignored. Missing required options will display this usage message.");
    ps.println();
    ps.println( "EXAMPLES:");
    ps.println( "Line breaks have been added to the following examples for clarity.");
    ps.println();
    ps.println( "java com.talrero.is.docker.DockerfileMaker base ");
    ps.println( "  -i default ");
    ps.println( "  -f Dockerfile_Base1");
    ps.println( "  -p 5555,9999");
    ps.println( "  -jdk true");
    ps.println( "Creates a Dockerfile that can be used to generate an Integration Server Docker image for the default instance. "
        + "It includes all core packages, exposes ports 5555 and 9999 and uses the full JDK. The generated Dockerfile "
        + "is saved as Dockerfile_Base1 in the current directory.");
    ps.println();
    ps.println( "java com.talrero.is.docker.DockerfileMaker base ");
    ps.println( "  -i inst1 ");
    ps.println( "  -f /usr/joe/Dockerfile_Base2 ");
    ps.println( "  -pkg WmPublic,WmRoot,WmCloud,WmJSONAPI");
    ps.println( "  -p 5566,5567,5568");
    ps.println( "Creates a Dockerfile that can be used to generate an Integration Server Docker image for the inst1 instance. "
        + "It includes a subset of the core packages, exposes ports 5566, 5567 and 5568 and uses the JRE. The generated Dockerfile "
        + "is saved as Dockerfile_Base2 in the /usr/joe directory.");
    ps.println();
    ps.println( "java com.talrero.is.docker.DockerfileMaker package ");
    ps.println( "  -i Prod02 ");
    ps.println( "  -m my_IS_image ");
    ps.println( "  -f ../Dockerfile_Pkg1");
    ps.println( "Creates a Dockerfile from my_IS_image that can be used to generate an Integration Server Docker image for the "
        + "Prod02 instance. It includes everything in my_IS_image, plus all non-core packages. The generated Dockerfile"
        + "is saved as Dockerfile_Pkg1 in the parent of the current directory.");
    ps.println();
    ps.println( "java com.talrero.is.docker.DockerfileMaker package ");
    ps.println( "  -i Prod03 ");
    ps.println( "  -m my_IS_image ");
    ps.println( "  -f ../Dockerfile_Pkg2");
    ps.println( "  -pkg Purchasing,Warehouse");
    ps.println( "Creates a Dockerfile from my_IS_image that can be used to generate an Integration Server Docker image for the "
        + "Prod03 instance. It includes everything in my_IS_image, plus the Purchasing and Warehouse packages. The generated "
        + "Dockerfile is saved as Dockerfile_Pkg2 in the parent of the current directory.");
  }

  /**
   * Runtime layout: a null instance makes getPackagesDir use the packages folder directly under
   * IntegrationServer.
   */
  private String[] getAllCorePackages()
      throws IOException {
    return getAllCorePackages( null);
  }

  /**
   * get all the packages starting with Wm plus Default
   * @param instance
   * @return
   * @throws IOException
   */
  private String[] getAllCorePackages( String instance)
      throws IOException {
    // Default is always first and is added without checking that such a directory exists; Wm*
    // entries follow in the order File.list returns, which is unspecified.
    File pkgsDir = getPackagesDir( instance);
    ArrayList<String> pkgs = new ArrayList<>();
    pkgs.add( "Default");

    // get list of directories under packages dir, but only those starting with Wm
    String[] children = pkgsDir.list();
    // An empty or unreadable packages folder is an error here, and main reports it together with
    // the usage text.
    if ((children == null) || (children.length == 0)) {
      throw new IllegalStateException( "No packages found under " + pkgsDir.getCanonicalPath());
    } else {
      int i = 1;
      // directory may include files
      for (String child: children) {
        // get list of directories
        File file = new File( pkgsDir, child);
        if (child.startsWith( "Wm") && file.isDirectory()) {
          pkgs.add( child);
          i++;
        }
      }
      // i counts Default plus each Wm* entry, so the array passed to toArray is exactly the list
      // size.
      return pkgs.toArray( new String[i]);
    }
  }

  private String[] getAllNonCorePackages()
      throws IOException {
    return getAllNonCorePackages( null);
  }

  /**
   * get all packages except those starting with Wm plus Default.
   * @param instance
   * @return
   */
  private String[] getAllNonCorePackages( String instance) {
    // Unlike the core list, an empty folder is not an error and yields an empty array, so the
    // package Dockerfile then holds only FROM and the maintainer line.
    File pkgsDir = getPackagesDir( instance);
    ArrayList<String> pkgs = new ArrayList<>();
    int i = 0;
    String[] children = pkgsDir.list();
    if ((children == null) || (children.length <= 0)) {
      // directory might be empty
    } else {
      // directory may include files
      for (String child: children) {
        // only directories, not Wm* or Default
        File file = new File( pkgsDir, child);
        // Names are compared case-sensitively, so wmFoo counts as non-core; plain files are
        // skipped.
        if ( !child.startsWith( "Wm") && !child.equals( "Default") && file.isDirectory()) {
          pkgs.add( child);
          i++;
        }
      }
    }
    return pkgs.toArray( new String[i]);
  }

  /**
   * get the packages directory. Call from <INSTALL_ROOT>/IntegrationServer folder
   * @param instance
   * @return
   */
  private File getPackagesDir( String instance) {
    // Resolution order is the packages.dir property first, then the working directory taken as the
    // install root, as its IntegrationServer folder with a docker subfolder, as
    // IntegrationServer/docker, or as a build staging worker folder. Every path except the
    // property is relative, so it resolves against the working directory.
    File pkgsDir = null;
    File current = new File( System.getProperty( "user.dir"));
    File serverRoot = new File( current, "IntegrationServer");
    String sysPkgsDir = System.getProperty("packages.dir");

    // if packages.dir system property set, use it
    if ((sysPkgsDir != null) && (sysPkgsDir.trim().length() > 0)) {
      // A non-blank packages.dir is used as given for both layouts, whatever the instance.
      pkgsDir = new File( sysPkgsDir);
    }
    // check if current dir is install_dir
    else if (serverRoot.exists() && serverRoot.isDirectory()) {
      // point to packages subdir
      if (instance == null) {
        // A null instance selects the runtime layout; otherwise the path is
        // instances/<name>/packages.
        pkgsDir = new File( "./IntegrationServer/packages");
      } else {
        pkgsDir = new File( String.format( "./IntegrationServer/instances/%s/packages", instance));
      }
    }
    // check if current dir is install_dir/IntegrationServer
    else if ("IntegrationServer".equals( current.getName())
        && new File( current, "docker").exists()) {
      // point to packages sub
      if (instance == null) {
        pkgsDir = new File( "./packages");
      } else {
        pkgsDir = new File( String.format( "./instances/%s/packages", instance));
      }
    }
    // check if current dir is install_dir/IntegrationServer/docker
    else if ("docker".equals( current.getName())
        && "IntegrationServer".equals( current.getParent())) {
      // point to packages sub
      if (instance == null) {
        pkgsDir = new File( "../IntegrationServer/packages");
      } else {
        pkgsDir = new File( String.format( "../IntegrationServer/instances/%s/packages", instance));
      }
    }
    // check if current dir is <BUILD_ROOT>/worker/staging
    else if ("worker".equals( current.getName()) && "staging".equals( current.getParent())) {
      // point to <BUILD_ROOT>/staging/installs/.../packages
      if (instance == null) {
        pkgsDir = new File( "../../../staging/installs/IntegrationServer/packages");
      } else {
        pkgsDir = new File( String.format( "../../../staging/installs/IntegrationServer/instances/%s/packages",
            instance));
      }
    } else {
      // No known location was found; main shows this message with the usage text.
      throw new IllegalStateException( "If the -pkg option is omitted, DockerfileMaker must be run "
          + "from the <INSTALL_ROOT>/IntegrationServer directory or the <INSTALL_ROOT>/IntegrationServer/docker "
          + "directory.");
    }

    // validate that pkgsDir exists and is a directory
    if ( !pkgsDir.exists()) {
      // Every branch, including packages.dir, must end at an existing directory.
      throw new IllegalStateException( "The " + pkgsDir.getAbsolutePath() + " does not exist. Cannot find packages.");
    }
    if ( !pkgsDir.isDirectory()) {
      throw new IllegalStateException( pkgsDir.getAbsolutePath() + " is not a directory. Cannot find packages.");
    }
    return pkgsDir;
  }

  /**
   * Returns the install root from sag.home.dir, or null when that property is unset or blank; it
   * is the only input checkIfExists uses.
   */
  private File getInstallationRootFolder() {
    // if sag.home.dir system property set, use it
    String homeDir = System.getProperty("sag.home.dir");

    if((homeDir != null) && (homeDir.trim().length() > 0)) {
      return new File( homeDir);
      
    }
    return null;
  }

  /**
   * Resolves fileName against the install root. With no root configured it answers true, so every
   * optional copy is written, and a COPY whose source is missing from the context fails the Docker
   * build.
   */
  public boolean checkIfExists(String fileName) {
    File f = getInstallationRootFolder();
    if ( f != null) {
      File tmp = new File(f, fileName);
      return tmp.exists();
    }
    return true;
  }

  /**
   * Instance base packages are copied in place under instances/${INSTANCE_NAME}/packages, with the
   * given mode queued in sb.
   */
  private void printBasePackageCopyStatement(PrintWriter pw, String pkg, String rootFolder, int permission, StringBuilder sb) {
    copy("IntegrationServer/instances/${INSTANCE_NAME}/packages/" + pkg + "/", rootFolder, pw, permission, sb);
  }

  private void printBasePackageCopyStatementMSR(PrintWriter pw, String pkg, String rootFolder, int permission, StringBuilder sb) {
    copy("IntegrationServer/packages/" + pkg + "/", rootFolder, pw, permission, sb);
  }

  /**
   * The source is the bare package folder at the context root and the destination is the instance
   * packages folder; no chmod clause is queued.
   */
  private void printPackageCopyStatement(PrintWriter pw, String instance, String pkg, String rootFolder) {
    copy(pkg + "/", "IntegrationServer/instances/${INSTANCE_NAME}/packages/" + pkg + "/", rootFolder, pw);
  }

  private void printPackageCopyStatementMSR(PrintWriter pw, String pkg, String rootFolder) {
    copy(pkg + "/", "IntegrationServer/packages/" + pkg + "/", rootFolder, pw);
  }

  private void printExposeStatement(PrintWriter pw, String port) {
    pw.println(String.format("EXPOSE %s", port));
  }

  /**
   * Returns true on the first component equal to input after trimming, ignoring case; a null list
   * means nothing is excluded.
   */
  private boolean isExcluded(String input, String[] excludeComponents){
    if(excludeComponents == null)
      return false;

    for(String component : excludeComponents){
      if(component.trim().equalsIgnoreCase(input))
        return true;
    }
    return false;
  }

  /**
   * Copies wpm with the given mode queued, prepends its bin folder to PATH, makes wpm.sh
   * user-executable and adds wpm as a hard link to it, so the tool runs under either name.
   */
  private void checkAndAddWpmInstructions(String rootFolder, Params params, PrintWriter pw, int permission, StringBuilder sb){
    if (checkIfExists("wpm/")) {
      copy("wpm/", rootFolder, pw, permission, sb);
      pw.println("ENV PATH=${SAG_HOME}/wpm/bin:$PATH");
      pw.println("RUN chmod u+x ${SAG_HOME}/wpm/bin/wpm.sh");
      pw.println("RUN ln ${SAG_HOME}/wpm/bin/wpm.sh ${SAG_HOME}/wpm/bin/wpm");
    }
  }


  /**
   * generate a Docker file for IS.
   * @param args
   * @throws IOException
   */
  public static void main( String[] args)
      throws IOException {
    // Params parses the arguments, including the command and the output file name; the name is
    // passed to the constructor before the command is checked.
    Params params = new Params( args);
    DockerfileMaker fileMaker = new DockerfileMaker( params.filename);
    // A generator's IllegalArgumentException or IllegalStateException is shown with the usage text
    // on standard error and ends the process with status 1; an IOException propagates out of main.
    if (params.cmd == Params.Command.BASE) {
      try {
        fileMaker.makeDockerFile_Base( params);
      } catch (IllegalArgumentException | IllegalStateException e) {
        System.err.println( "\n" + e.getLocalizedMessage());
        showUsage( System.err);
        System.exit( 1);
      }
    } else if (params.cmd == Params.Command.BASEMSR) {
      try {
        fileMaker.makeDockerFile_BaseMSR( params);
      } catch (IllegalArgumentException | IllegalStateException e) {
        System.err.println( "\n" + e.getLocalizedMessage());
        showUsage( System.err);
        System.exit( 1);
      }
    } else if (params.cmd == Params.Command.PKG) {
      try {
        fileMaker.makeDockerFile_Packages( params);
      } catch (IllegalArgumentException | IllegalStateException e) {
        System.err.println( "\n" + e.getLocalizedMessage());
        showUsage( System.err);
        System.exit( 1);
      }
    } else if (params.cmd == Params.Command.PKGMSR) {
      try {
        fileMaker.makeDockerFile_PackagesMSR( params);
      } catch (IllegalArgumentException | IllegalStateException e) {
        System.err.println( "\n" + e.getLocalizedMessage());
        showUsage( System.err);
        System.exit( 1);
      }
    } else if (params.cmd == Params.Command.HELP) {
      showUsage( System.out);
    } else {
      // An unrecognized command prints the usage text to standard error but returns normally.
      showUsage( System.err);
    }
  }

}
