// starts the stand-in commandline server, from the launcher jar of the stand-in update site, on a free loopback port
def jar = new File(basedir, '../../../../stubs/target/updatesite/plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar')
def port = new ServerSocket(0).withCloseable { it.localPort }
def server = new ProcessBuilder('java', '-cp', jar.canonicalPath, 'org.eclipse.equinox.launcher.Main', '-application',
        'org.talend.commandline.CommandLine', '-data', new File(basedir, 'ws').path, 'startServer', '-p', "$port".toString())
        .redirectErrorStream(true).redirectOutput(new File(basedir, 'server.log')).start()
while (!new File(basedir, 'server.log').text.contains('listening')) {
    assert server.alive
    sleep 100
}
context.put('server', server)
context.get('userProperties').put('commandline.port', "$port".toString())
