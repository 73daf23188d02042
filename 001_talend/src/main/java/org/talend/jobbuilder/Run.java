/*
 * Base for runners that launch an Equinox application in a separate java process and relay its
 * output. getExecutionCommand() builds the command line from the mojo's settings and the Maven
 * session properties, with JVM options first and the launcher class, application id and launcher
 * arguments last. Subclasses supply the application id, the fatal output lines to watch for, and
 * doRun(). RuntimeExecutor starts the process and pumps stdout and stderr on two threads through
 * EntryLogFilter, writing to the Maven log and to the ci-builder.log writer opened by
 * initLogFile(); run() closes that writer once doRun() returns. Fatal conditions end the whole JVM
 * through System.exit(1).
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Profile;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.ERuntimeError;

abstract class Run {

    JobBuilder mojo;

    /**
     * Null until initLogFile() runs; while it is null, writeLog() skips the file and run() has
     * nothing to close.
     */
    FileWriter logWriter;

    volatile boolean commandExit = false;

    Log logger;

    /**
     * Outcome of doRun(); failures are reported through the Mojo exceptions instead.
     */
    enum Result {
        SUCCESS,
        SKIPPED
    }

    Run(JobBuilder mojo){
        this.mojo = mojo;
        this.logger = mojo.getLog();
    }

    /**
     * The writer is closed even when doRun() throws, and a close failure is only logged so it
     * cannot replace the run's own exception.
     */
    Result run() throws MojoFailureException, MojoExecutionException {
        try {
            return doRun();
        } finally {
            try {
                if (this.logWriter != null) {
                    this.logWriter.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    abstract Result doRun() throws MojoFailureException, MojoExecutionException;

    /**
     * Exact output lines that abort the run; they are read once, when a RuntimeExecutor is built.
     */
    abstract List<ERuntimeError> getErrorsToCheck();

    abstract String getApplication();

    /**
     * Working directory of the child process: the JVM temporary directory unless a subclass
     * overrides it.
     */
    File getExecDir(){
        return new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
    }

    /**
     * The launcher jar is found once and cached in mojo.launcherPath, so later calls skip the
     * plugins scan; the first matching name in listFiles() order wins. Every -D and -X option must
     * come before "-classpath" and the main class, because java passes anything after the main
     * class to the application.
     */
    List<String> getExecutionCommand() throws MojoFailureException {
        if (mojo.launcherPath == null) {
            File pluginsFolder = new File(mojo.productPath, "plugins");//$NON-NLS-1$
            Pattern pattern = Pattern.compile("org.eclipse.equinox.launcher_.+\\.jar"); //$NON-NLS-1$
            File[] plugins = pluginsFolder.listFiles();
            if (plugins != null) {
                for (File plugin : plugins) {
                    if (pattern.matcher(plugin.getName()).matches()) {
                        mojo.launcherPath = plugin.getAbsolutePath();
                        break;
                    }
                }
            }
            if (mojo.launcherPath == null) {
                throw new MojoFailureException("Can not find equinox launcher!");
            }
        }
        List<String> commandList = new ArrayList<String>();
        commandList.add("java"); //$NON-NLS-1$
        initProxyParams(commandList);

        addAdditionalProperties(mojo.jvmArguments, commandList);
        // Only the first java.util.logging.config.file option is examined: a relative value such
        // as "logging.properties" is rewritten against productPath, and an absolute one is left
        // unchanged.
        for(int i=0;i<commandList.size();i++){
            String arg = commandList.get(i);
            if(arg.startsWith("-Djava.util.logging.config.file=")){
                String value = arg.substring("-Djava.util.logging.config.file=".length());
                if(!(new File(value).isAbsolute())){
                    commandList.set(i, "-Djava.util.logging.config.file="+new File(mojo.productPath, value).getAbsolutePath());
                }
                break;
            }
        }

        String basedir = mojo.session.getLocalRepository().getBasedir();
        commandList.add("-Dmaven.local.repository=" + basedir);
        commandList.add("-Dtalend.component.manager.m2.repository=" + basedir);
        commandList.add("-Dci.mode=true");
        commandList.add("-Dorg.eclipse.ecf.provider.filetransfer.excludeContributors=org.eclipse.ecf.provider.filetransfer.httpclientjava");

        // User properties such as studio.foo=bar become -Dfoo=bar, while talend.x=y is passed as
        // -Dtalend.x=y; names listed in EXCLUDE_PROPERTIES are dropped.
        addArrangedProperties("install", true, commandList);
        addArrangedProperties("studio", true, commandList);
        addArrangedProperties("talend", false, commandList);

        // Cloud-only publishing is requested when cloud.token and service.url are both non-empty
        // user properties or the cloud-publisher profile is active. It is cancelled if a docker or
        // nexus profile is also active. None of this is checked without a current project with
        // active profiles.
        if (mojo.session.getCurrentProject() != null && mojo.session.getCurrentProject().getActiveProfiles() != null) {
            boolean isCloudPublishOnly = false;

            final String serviceUrl = mojo.session.getUserProperties().getProperty("service.url"); //$NON-NLS-1$
            final String cloudToken = mojo.session.getUserProperties().getProperty("cloud.token"); //$NON-NLS-1$
            if (!StringUtils.isEmpty(cloudToken) && !StringUtils.isEmpty(serviceUrl)) {
                isCloudPublishOnly = true;
            }
            for (Profile p : mojo.session.getCurrentProject().getActiveProfiles()) {
                if (StringUtils.equals(p.getId(), "cloud-publisher")) { //$NON-NLS-1$
                    isCloudPublishOnly = true;
                    break;
                }
            }

            if (isCloudPublishOnly) {
                for (Profile p : mojo.session.getCurrentProject().getActiveProfiles()) {
                    if (StringUtils.equals(p.getId(), "docker") || StringUtils.equals(p.getId(), "nexus")) {
                        isCloudPublishOnly = false;
                        break;
                    }
                }
            }

            if (isCloudPublishOnly) {
                mojo.getLog().info("publishing to cloud only");
                commandList.add(String.format("-D%s=true", "publish.cloud"));
            }
        }

        // With studio.forceMavenOnline blank or unset, online mode is forced and a settings file
        // is passed; when the value is "true" in any case, only the settings file is added; any
        // other value adds neither.
        String forceOnline  = mojo.session.getUserProperties().getProperty("studio.forceMavenOnline");
        if(StringUtils.isBlank(forceOnline)){
            commandList.add("-DforceMavenOnline=true");
        }

        if (StringUtils.isBlank(forceOnline) || Boolean.valueOf(forceOnline)) {
            String mavenSettingFile = getMavenSettingsFile();
            if (mavenSettingFile != null) {
                commandList.add("-Dmaven.settings=" + mavenSettingFile);
            }
        }

        // Debug mode makes the child wait for a debugger on port 9195 before it starts.
        if (mojo.debug) {
            commandList.add("-Xdebug"); //$NON-NLS-1$
            commandList.add("-Djava.compiler=NONE"); //$NON-NLS-1$
            commandList.add("-agentlib:jdwp=server=y,transport=dt_socket,suspend=y,address=*:9195");//$NON-NLS-1$
        }
        mojo.appendLiteP2Patch(commandList);
        mojo.appendMavenRepo(commandList);
        commandList.add("-classpath"); //$NON-NLS-1$
        commandList.add(mojo.launcherPath);
        commandList.add("org.eclipse.equinox.launcher.Main"); //$NON-NLS-1$
        commandList.add("-application"); //$NON-NLS-1$
        commandList.add(getApplication());
        commandList.add("-consolelog"); //$NON-NLS-1$

        if (!StringUtils.isEmpty(mojo.keyRingPath)) {
            commandList.add("-eclipse.keyring"); //$NON-NLS-1$
            commandList.add(mojo.keyRingPath);
        }

        if (!StringUtils.isEmpty(mojo.masterKeyPath)) {
            commandList.add("-eclipse.password"); //$NON-NLS-1$
            commandList.add(mojo.masterKeyPath);
        }
        if (!StringUtils.isEmpty(mojo.eclipseDebug)) {
            commandList.add("-debug"); //$NON-NLS-1$
            commandList.add(mojo.eclipseDebug);
        }

        // The workspace path must directly follow -data.
        commandList.add("-data"); //$NON-NLS-1$
        commandList.add(mojo.commandlineWorkspace);
        return commandList;
    }

    /**
     * Scans the Maven command line recorded in env.MAVEN_CMD_LINE_ARGS, split on whitespace. For
     * "-s /x/settings.xml" it returns the next token, and for "--settings=/x/s.xml" it returns the
     * text after the first '='. Without a match it falls back to the env.MAVEN_SETTINS property,
     * which may be null, and the caller then adds no option.
     */
    private String getMavenSettingsFile(){
        String args = mojo.session.getSystemProperties().getProperty("env.MAVEN_CMD_LINE_ARGS");
        if(StringUtils.isNotBlank(args)){
            List<String> argLines = Arrays.asList(args.split("\\s+"));
            for (int i=0;i<argLines.size();i++){
                String arg = argLines.get(i);
                if(arg.equals("-s") || arg.equals("--settings")){
                    return argLines.get(i+1);
                }else if(arg.startsWith("-s=") || arg.startsWith("--settings=")){
                    return StringUtils.substringAfter(arg,"=");
                }
            }
        }
        return mojo.session.getSystemProperties().getProperty("env.MAVEN_SETTINS");
    }

    /**
     * The enable-by-default flag is always passed, and the rest only when useProxyFromMvnCmd is
     * set. For each of http, https and SOCKS, options are copied from this JVM's system properties
     * only when both host and port are non-blank, and a password is copied only alongside a
     * non-blank user.
     */
    protected void initProxyParams(List<String> commandList) {
        commandList.add("-Dtalend.studio.proxy.enableSystemProxyByDefault=" + Boolean.valueOf(mojo.defaultEnableSystemProxy).toString());
        if (!mojo.useProxyFromMvnCmd) {
            return;
        }
        //get proxy from mvn command properties
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpProxyPort = System.getProperty("http.proxyPort");
        if (!StringUtils.isNotBlank(httpProxyHost) || !StringUtils.isNotBlank(httpProxyPort)) {
            // skip
        } else {
            String httpUser = System.getProperty("http.proxyUser");
            String httpPassword = System.getProperty("http.proxyPassword");
            String httpNonProxyHosts = System.getProperty("http.nonProxyHosts");
            commandList.add("-Dhttp.proxyHost=" + httpProxyHost);
            commandList.add("-Dhttp.proxyPort=" + httpProxyPort);
            if (StringUtils.isNotBlank(httpUser)) {
                commandList.add("-Dhttp.proxyUser=" + httpUser);
                if (StringUtils.isNotBlank(httpPassword)) {
                    commandList.add("-Dhttp.proxyPassword=" + httpPassword);
                }
            }
            if (StringUtils.isNotBlank(httpNonProxyHosts)) {
                commandList.add("-Dhttp.nonProxyHosts=" + httpNonProxyHosts);
            }
        }

        String httpsProxyHost = System.getProperty("https.proxyHost");
        String httpsProxyPort = System.getProperty("https.proxyPort");
        if (!StringUtils.isNotBlank(httpsProxyHost) || !StringUtils.isNotBlank(httpsProxyPort)) {
            // skip
        } else {
            String httpsUser = System.getProperty("https.proxyUser");
            String httpsPassword = System.getProperty("https.proxyPassword");
            String httpsNonProxyHosts = System.getProperty("https.nonProxyHosts");
            commandList.add("-Dhttps.proxyHost=" + httpsProxyHost);
            commandList.add("-Dhttps.proxyPort=" + httpsProxyPort);
            if (StringUtils.isNotBlank(httpsUser)) {
                commandList.add("-Dhttps.proxyUser=" + httpsUser);
                if (StringUtils.isNotBlank(httpsPassword)) {
                    commandList.add("-Dhttps.proxyPassword=" + httpsPassword);
                }
            }
            if (StringUtils.isNotBlank(httpsNonProxyHosts)) {
                commandList.add("-Dhttps.nonProxyHosts=" + httpsNonProxyHosts);
            }
        }

        String socksProxyHost = System.getProperty("socksProxyHost");
        String socksProxyPort = System.getProperty("socksProxyPort");
        if (!StringUtils.isNotBlank(socksProxyHost) || !StringUtils.isNotBlank(socksProxyPort)) {
            // skip
        } else {
            String socksProxyUser = System.getProperty("socksProxyUser");
            // The java.net.socks.* names are used only when the socksProxy* property is absent
            // (null), not when it is blank.
            if (socksProxyUser == null) {
                socksProxyUser = System.getProperty("java.net.socks.username");
            }
            String socksProxyPassword = System.getProperty("socksProxyPassword");
            if (socksProxyPassword == null) {
                socksProxyPassword = System.getProperty("java.net.socks.password");
            }
            commandList.add("-DsocksProxyHost=" + socksProxyHost);
            commandList.add("-DsocksProxyPort=" + socksProxyPort);
            if (StringUtils.isNotBlank(socksProxyUser)) {
                commandList.add("-DsocksProxyUser=" + socksProxyUser);
                if (StringUtils.isNotBlank(socksProxyPassword)) {
                    commandList.add("-DsocksProxyPassword=" + socksProxyPassword);
                }
            }
        }
        // Added whenever useProxyFromMvnCmd is set, even if no host and port pair was found.
        commandList.add("-Dtalend.studio.proxy.applySystemProps=true");
    }

    /**
     * Passes the plugin's own version from the descriptor in the mojo's plugin context; nothing is
     * added if the descriptor or its version is missing.
     */
    private void addCiBuilderVersion(List<String> commandList) {
        PluginDescriptor desc = (PluginDescriptor) mojo.getPluginContext().get( "pluginDescriptor" );
        if (desc != null) {
            if (desc.getVersion() != null) {
                commandList.add("-Dci.builder.version=" + desc.getVersion());
            }
        }
    }

    /**
     * Subclasses return false to leave Constants.JAVA17_ARGS out of the command.
     */
    protected boolean needJavaInternalAccess() {
        return true;
    }

    /**
     * Splits propertyGroup into arguments, where a token is either a run of non-blank characters
     * or a double-quoted span kept with its quotes, so -Xmx2g "-Dp=a b" gives two entries. The
     * Java 17 arguments and the builder version are appended only when propertyGroup is non-empty.
     */
    void addAdditionalProperties(String propertyGroup, List<String> commandList) {
        if (propertyGroup != null && propertyGroup.length() > 0) {
            final Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(propertyGroup);
            while (m.find()) {
                commandList.add(m.group(1));
            }
            if (needJavaInternalAccess()) {
                Constants.JAVA17_ARGS.forEach(java17Arg -> commandList.add(java17Arg));
            }
            addCiBuilderVersion(commandList);
        }
    }

    void addArrangedProperties(String prefix, boolean removePrefix, List<String> commandList) {
        final String prefixField = prefix + "."; //$NON-NLS-1$
        mojo.session.getUserProperties().entrySet().stream().filter(e -> e.getKey().toString().startsWith(prefixField))
                .filter(e -> !JobBuilder.EXCLUDE_PROPERTIES.contains(e.getKey().toString()))
                .forEach(e -> commandList
                .add("-D" + (removePrefix ? StringUtils.substringAfter(e.getKey().toString(), prefixField) : e.getKey().toString()) + "=" //$NON-NLS-1$ //$NON-NLS-2$
                        + e.getValue()));
    }

    /**
     * The log lives in the command-line workspace and is appended to across runs; once it exceeds
     * 10,485,760 bytes it is recreated empty. It must run before output is relayed, or writeLog()
     * writes nothing.
     */
    void initLogFile() throws MojoFailureException {
        try {
            final File logFile = new File(mojo.commandlineWorkspace + "/ci-builder.log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            if (logFile.length() > 10 * 1024 * 1024) {// 10M, clean log
                logFile.delete();
                logFile.createNewFile();
            }
            logWriter = new FileWriter(logFile, true);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to init log file.", e);
        }
    }

    /**
     * Inner class, so it shares the enclosing runner's logger, logWriter and getExecDir(); the
     * command and error table are fixed when it is constructed.
     */
    class RuntimeExecutor {

        private static final String LOG_ERROR = "ERROR"; //$NON-NLS-1$

        private static final String LOG_OUTPUT = "OUTPUT"; //$NON-NLS-1$

        private static final int EXIT_OK = 0;

        /**
         * An exit code of 191 is returned to the caller like success instead of ending the JVM.
         */
        private static final int EXIT_CI_RESTART = 191;

        /**
         * Upper bound on the wait for each output pump after the child exits; a pump still reading
         * after 10 s is left running.
         */
        private static final long LOG_TIMEOUT_MILLIS = 10_000;

        private Process process;

        private List<String> command;

        private Map<String, ERuntimeError> errorsToCheck;

        RuntimeExecutor(Run runner) throws MojoFailureException {
            this.command = runner.getExecutionCommand();
            // Errors are keyed by their exact original text, so only output lines equal to it
            // match; two errors with the same text make toMap throw IllegalStateException.
            this.errorsToCheck = runner.getErrorsToCheck().stream().collect(Collectors.toMap(ERuntimeError::getOriginalError,
                    Function.identity()));
        }

        /**
         * Returns the child's exit code, or -1 when the command is empty or launching or waiting
         * fails. Any nonzero code other than 191 ends this JVM via exit() and never returns.
         */
        int exec() {
            if (command != null && !command.isEmpty()) {
                try {
                    logger.info(""); //$NON-NLS-1$

                    List<String> logCmd = new ArrayList<>(command);
                    try {
                        for(int i=0;i<logCmd.size();i++){
                            String cmd = logCmd.get(i);
                            // Only the logged copy is masked: "-Dhttp.proxyPassword=s3" is shown
                            // as "-Dhttp.proxyPassword=***", while the real command keeps the
                            // value.
                            if(cmd.contains("-Dhttp.proxyPassword=")||cmd.contains("-Dhttps.proxyPassword=")||cmd.contains("-DsocksProxyPassword=")||cmd.contains("-Djava.net.socks.password=")){
                                logCmd.set(i, cmd.split("=")[0]+"=***");
                            }
                        }
                    } catch (Throwable e) { //NOSONAR
                        logger.error(e);
                    }
                    logger.info("Exec " + String.join(" ", logCmd)); //$NON-NLS-1$ //$NON-NLS-2$
                    // A null environment array makes the child inherit this JVM's environment; it
                    // runs in getExecDir().
                    process = Runtime.getRuntime().exec(command.toArray(new String[0]), null, getExecDir());
                    Thread errThread = new Thread(() -> run(process.getErrorStream(), LOG_ERROR));
                    Thread outThread = new Thread(() -> run(process.getInputStream(), LOG_OUTPUT));
                    errThread.start();
                    outThread.start();
                    int returnValue = process.waitFor();
                    errThread.join(LOG_TIMEOUT_MILLIS);
                    outThread.join(LOG_TIMEOUT_MILLIS);
                    if (EXIT_OK != returnValue && EXIT_CI_RESTART != returnValue) {
                        // Clearing process first keeps exit() from destroying the already finished
                        // child; exit() still calls System.exit(1).
                        process = null;
                        exit();
                    }
                    return returnValue;
                } catch (Exception e) {
                    logger.error(e); //NOSONAR
                    return -1;
                }
            } else {
                return -1;
            }
        }

        /**
         * Pumps one stream until EOF. Plain lines go to both console and log file. Once a line
         * opens an entry, writeFilteredLog() reads the rest of that entry from the same reader,
         * and clear() readies the filter for the next one. Each stream has its own filter, so
         * stdout and stderr entries never mix.
         */
        private void run(InputStream in, String type) {
            try {
                Long tick = null;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                EntryLogFilter entryLogFilter = new EntryLogFilter();
                while ((line = br.readLine()) != null) {
                    tick = checkErrors(line, tick);
                    entryLogFilter.feed(line);
                    if (entryLogFilter.isEntry()) {
                        tick = writeFilteredLog(br, entryLogFilter, type, tick);
                        entryLogFilter.clear();
                    } else {
                        writeConsoleAndLog(type, line);
                    }
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }

        /**
         * Reads until the filter marks the entry complete or the stream ends, checking each line
         * for errors along the way. For an unresolved-module entry, the console gets only the
         * condensed block while the file keeps every line; other entries go to both unchanged.
         * Returns the latest tick.
         */
        private Long writeFilteredLog(final BufferedReader br, final EntryLogFilter filter, final String type, Long tick) {
            try {
                List<String> block = new ArrayList<>();
                block.add(filter.getEntryLine());
                String line;
                while (!filter.isEntryResolved() && (line = br.readLine()) != null) {
                    tick = checkErrors(line, tick);
                    block.add(line);
                    filter.feed(line);
                }
                if (filter.isUnresolvedModuleEntry()) {
                    filter.getFilteredStackBlock().forEach(l -> writeConsole(type, l));
                    block.forEach(l -> writeLog(type, l));
                } else {
                    block.forEach(l -> writeConsoleAndLog(type, l));
                }
            } catch (IOException e) {
                logger.error(e);
            }
            return tick;
        }

        private void writeConsoleAndLog(String type, String line) {
            writeConsole(type, line);
            writeLog(type, line);
        }

        /**
         * stdout lines go to info and stderr lines to error, with every "[INFO]" or "[ERROR]" tag
         * removed from the text; any other type prints nothing.
         */
        private void writeConsole(String type, String line) {
            switch (type) {
            case LOG_OUTPUT:
                logger.info(line.replace("[INFO]", "")); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case LOG_ERROR:
                logger.error(line.replace("[ERROR]", "")); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            }
        }

        /**
         * Each line is written as the type, '>', the line and Constants.LINE, e.g. "ERROR>msg",
         * and flushed at once so the file is current if the JVM exits.
         */
        private void writeLog(String type, String line) {
            try {
                if (logWriter != null) {
                    logWriter.write(type + '>' + line + Constants.LINE);
                    logWriter.flush();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }

        /**
         * Looks the whole line up in errorsToCheck only while tick is null. An immediate error
         * logs its friendly text, or the original text when there is none, and exits. A delayed
         * error records the time and starts a thread that calls exit() once more than 2000 ms have
         * passed, so output continues for about two seconds; that time is returned as the new
         * tick. Every other path, including a non-null tick passed in, returns null.
         */
        private Long checkErrors(String line, Long tick) {
            if (errorsToCheck != null && !errorsToCheck.isEmpty()) {
                if (tick == null) {
                    ERuntimeError error = errorsToCheck.get(line);
                    if (error != null) {
                        if (!error.isDelay()) {
                            logger.error(error.getFriendlyError() != null ? error.getFriendlyError() : error.getOriginalError());
                            exit();
                        }
                        tick = System.currentTimeMillis();
                        Long start = tick;
                        new Thread(() -> {
                            while (true) {
                                if (System.currentTimeMillis() - start > 2000) {
                                    exit();
                                }
                            }
                        }).start();
                        return tick;
                    }
                }
            }
            return null;
        }

        List<String> getCommand() {
            return command;
        }

        /**
         * Destroys the child if it is still alive, then System.exit(1) ends the whole Maven JVM,
         * so callers never resume after this call.
         */
        private void exit() {
            if (process != null) {
                if (process.isAlive()) {
                    logger.info("Terminating sub process..."); //$NON-NLS-1$
                    process.destroy();
                }
            }
            logger.info("A fatal error has occured, exiting..."); //$NON-NLS-1$
            System.exit(1);
        }
    }
}
