context.get('server').stop(0)
def product = new File(basedir, 'target/product')
assert new File(product, 'plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar').isFile()
assert new File(product, '.eclipseproduct').text.contains('version=8.0.1.20240105_1200')
def log = new File(basedir, 'build.log').text
assert log =~ /-repository http:\/\/127.0.0.1:\d+\//
assert log.contains("File doesn't exist: missing.keys")
assert log.contains('BUILD SUCCESS')
