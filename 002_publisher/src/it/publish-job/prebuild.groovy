import org.talend.ipaas.services.inventory.server.InventoryServer

// the inventory stand-in on a free loopback port, keeping what it receives in target/inventory
def server = new InventoryServer(0, 'secret', new File(basedir, 'workspaces.json'), new File(basedir, 'target/inventory'))
context.put('server', server)
context.get('userProperties').put('service.url', "http://127.0.0.1:${server.port}/".toString())
