import groovy.json.JsonSlurper
import java.util.zip.ZipFile

context.get('server').stop()
def job = new File(basedir, 'target/inventory/ws2/demo/myjob')
// first run: the job version into the named space, with both contexts, the screenshots and the zip
def first = new JsonSlurper().parse(new File(job, '0.1.0/publish.json')).artifact
assert first.id == 'myjob' && first.groupId == 'demo' && first.jobType == 'STANDARD'
assert first.contexts.keySet() == ['Default', 'Prod'] as Set
assert first.config == first.contexts.Default.parameters
// Java types; passwords and sensitive names blanked, connection_ names with no second '_' left out; resource values from the built zip
assert first.config.collect { "$it.name $it.type $it.value" } == ['host String localhost', 'port int 8080', 'secret String ', 'input String /data/in.csv', 'connection_db_password String ']
assert first.contexts.Prod.parameters.find { it.name == 'secret' }.value == ''
assert new File(job, '0.1.0/screenshot').text == 'process'
assert new File(job, '0.1.0/image').text == 'action'
new ZipFile(new File(job, '0.1.0/artifact')).withCloseable { assert it.getEntry('myjob/demo/myjob_0.1/contexts/Prod.properties') }
// second run: latest + 1 into the space that holds the latest version rather than the first space
assert new JsonSlurper().parse(new File(job, '0.1.1/publish.json')).artifact.version == '0.1.1'
assert !new File(basedir, 'target/inventory/ws1').exists()
def log = new File(basedir, 'build.log').text
assert log.contains('process url: http://127.0.0.1:')
assert log.contains('Specified space is not available for publish or not found!')
assert log.contains('Please specify cloud.token!')
assert log.contains('Unauthorized: wrong or missing token')
