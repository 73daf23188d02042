import com.sun.net.httpserver.HttpServer

// serves the stand-in update site over http on the loopback address
def site = new File(basedir, '../../../../stubs/target/updatesite').canonicalFile
def server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
server.createContext('/') { exchange ->
    def file = new File(site, exchange.requestURI.path)
    def body = file.isFile() ? file.bytes : null
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length)
    if (body != null) {
        exchange.responseBody.write(body)
    }
    exchange.close()
}
server.start()
context.put('server', server)
context.get('userProperties').put('talend.studio.p2.base', "http://127.0.0.1:${server.address.port}/".toString())
// the stand-in patch site as a zip
def patchZip = new File(basedir, 'patch.zip')
new java.util.zip.ZipOutputStream(new FileOutputStream(patchZip)).withCloseable { zip ->
    new File(site, '../patchsite').eachFile { file ->
        zip.putNextEntry(new java.util.zip.ZipEntry(file.name))
        zip.write(file.bytes)
    }
}
context.get('userProperties').put('talend.studio.p2.update', patchZip.path)
