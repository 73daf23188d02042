context.get('server').stop(0)
def product = new File(basedir, 'target/product')
assert new File(product, 'plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar').isFile()
// the zip patch site was unpacked into a folder that joined the repositories, and its version and content.jar were taken
assert new File(product, '.eclipseproduct').text.contains('version=8.0.1.20240405_1200')
assert new File(product, 'configuration/talend/studioLite/metadata/updates/content.jar').bytes == new File(basedir, '../../../../stubs/target/patchsite/content.jar').bytes
def log = new File(basedir, 'build.log').text
assert log =~ /-repository http:\/\/127.0.0.1:\d+\/,file:\S+\/ -destination/
assert log.contains("File doesn't exist: missing.keys")
assert log.contains('BUILD SUCCESS')
