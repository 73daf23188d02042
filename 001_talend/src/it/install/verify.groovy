def product = new File(basedir, 'target/product')
assert new File(basedir, 'target/p2installer/plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar').isFile()
assert new File(basedir, 'target/p2installer/configuration/config.ini').isFile()
assert new File(product, 'plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar').isFile()
assert new File(product, 'configuration/config.ini').isFile()
assert new File(product, 'license').text == 'licensed\n'
assert new File(product, 'configuration/studio.keys').text == 'keys\n'
// the patch site joined the repositories and its version and content.jar were taken
assert new File(product, 'configuration/talend/studioLite/metadata/updates/content.jar').isFile()
def eclipseProduct = new Properties()
new File(product, '.eclipseproduct').withInputStream { eclipseProduct.load(it) }
assert eclipseProduct.name.endsWith(' Commandline')
assert eclipseProduct.id == 'org.talend.studio.lite.ci.product'
assert eclipseProduct.version == '8.0.1.20240405_1200'
def log = new File(basedir, 'build.log').text
assert log =~ /-repository file:\S+updatesite\/?,file:\S+patchsite/
assert log.count('Operation completed') == 2
