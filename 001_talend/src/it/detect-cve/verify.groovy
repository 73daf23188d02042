context.get('server').destroy()
assert new File(basedir, 'report.csv').readLines() == ['project,cveIndexFile,fromVersion,toVersion,includeNotFixed', 'B,,,,false', 'A,,,,false']
assert new File(basedir, 'filtered.csv').readLines().tail() == ['B,cve-index.json,,8.0.2,true']
def log = new File(basedir, 'build.log').text
assert log.contains('Found project:A (Studio | Patch_20231201 | 8.0.1.20231201_1200)')
assert log.contains('Not valid folder (no talend project) in:docs')
assert log =~ /Generate Order:\s+\[INFO\]\s+\[INFO\]   \|--B\s+\[INFO\]   \|--A/
assert log.contains('Found existing installation, skipping...')
// installed without a patch site, the commandline keeps the update site's version
assert new File(basedir, 'target/product/.eclipseproduct').text.contains('version=8.0.1.20240105_1200')
assert log =~ /Exec java .*-classpath \S+\/target\/product\/plugins\/org.eclipse.equinox.launcher_\S+\.jar org.eclipse.equinox.launcher.Main -application org.talend.commandline.CommandLine .*scriptFile \S+commandline-script.txt/
// a failing command of the script ends the build
assert log =~ /Command failed: Report folder does not exist\S* \S+missing\s+\[ERROR\] CI_MSG:EXIT\s+\[INFO\] Terminating sub process.../
def ciLog = new File(basedir, 'ws/ci-builder.log').text
assert ciLog.contains('OUTPUT>Command: detectCVE -rf "' + new File(basedir, 'report.csv').absolutePath + '" -inf "false"')
// server mode: every project created, then detected, each command checked; talend.project files restored
assert new File(basedir, 'server.csv').readLines().tail() == ['B,,,,false', 'A,,,,false']
def serverLog = new File(basedir, 'server.log').text
assert serverLog =~ /(?s)Command: initLocal.*createProject -pn "B" -pd "from CI Builder" -pl "java".*createProject -pn "A".*logoffProject.*logonProject -pn "B".*detectCVE.*logoffProject.*logonProject -pn "A"/
['A', 'B'].each { assert new File(basedir, "ws/$it/talend.project").bytes == new File(basedir, "../../../src/it/detect-cve/ws/$it/talend.project").bytes }
assert log.contains('Command failed: detectCVE -rf "' + new File(basedir, 'missing/server.csv').absolutePath + '" -inf "false" : FAILED Report folder does not exist')
assert log.contains("Can't connect to Commandline server : localhost with port: 1")
