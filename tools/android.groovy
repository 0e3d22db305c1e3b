// Build step (generate-sources): puts the AndroidX AARs on the class path, packages the resources with
// Debian's aapt, writes BuildConfig and Robolectric's test_config.properties. Maven itself can neither
// resolve the AndroidX POM graph nor open an AAR (see README).
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
// A range counts as its lower bound.
def lower = { String v -> v.startsWith('[') || v.startsWith('(') ? v.substring(1).split(',')[0].replaceAll(/[\])]/, '').trim() : v }
def skip = { String ga -> ga.startsWith('org.jetbrains.kotlin:') || ga.startsWith('org.jetbrains.kotlinx:kotlinx-coroutines') }

def pins = [:]
project.dependencyManagement?.dependencies?.each { pins["${it.groupId}:${it.artifactId}".toString()] = it.version }
def roots = project.dependencies.findAll { it.type == 'aar' }.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it.version] }
// androidx.test:monitor comes with Robolectric as an AAR; its classes must reach the test class path.
project.artifacts.findAll { it.type == 'aar' }.each { roots["${it.groupId}:${it.artifactId}".toString()] = it.version }

def descriptors = [:]
def describe = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    }
}

// Highest version wins; a POM's dependencyManagement acts as a constraint; the project's pins win over both.
def versions = new LinkedHashMap(roots)
def asked = [:].withDefault { [] as Set }
def changed = true
while (changed) {
    changed = false
    def seen = [] as Set
    def constraints = [:]
    def queue = new ArrayDeque(roots.keySet())
    while (queue) {
        def ga = queue.poll()
        if (!seen.add(ga)) continue
        def d = describe(ga, versions[ga])
        d.managedDependencies.each { m ->
            def mga = "${m.artifact.groupId}:${m.artifact.artifactId}".toString()
            def mv = lower(m.artifact.version)
            if (newer(mv, constraints[mga])) constraints[mga] = mv
        }
        d.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each { dep ->
            def dga = "${dep.artifact.groupId}:${dep.artifact.artifactId}".toString()
            if (skip(dga)) return
            def dv = lower(dep.artifact.version)
            asked[dga] << dv
            if (newer(dv, versions[dga])) { versions[dga] = dv; changed = true }
            queue << dga
        }
    }
    versions.keySet().retainAll(seen)
    versions.each { ga, v ->
        def want = pins[ga] ?: (newer(constraints[ga] ?: v, v) ? constraints[ga] : v)
        if (want != v) { versions[ga] = want; changed = true }
    }
}

def fetch = { String ga, String v ->
    def (g, a) = ga.split(':')
    for (ext in ['aar', 'jar']) {
        try {
            return system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
        } catch (Exception ignored) {}
    }
    null
}

def unzipJar = { InputStream input ->
    def zin = new ZipInputStream(input)
    for (def e = zin.nextEntry; e != null; e = zin.nextEntry) {
        if (e.directory || e.name.startsWith('META-INF/') && !e.name.endsWith('.kotlin_module')) continue
        def out = new File(classes, e.name)
        out.parentFile.mkdirs()
        out.withOutputStream { it << zin }
    }
}

def resDirs = []
def packages = []
classes.mkdirs()
def stamp = new File(target, 'aars/resolved.txt')
def resolved = versions.collect { ga, v -> "$ga:$v" }.sort().join('\n')
def fresh = !(stamp.exists() && stamp.text == resolved)
versions.each { ga, v ->
    def file = fetch(ga, v)
    // A version that only a constraint asked for may not be served: fall back to the highest one asked for directly.
    if (file == null && asked[ga]) file = fetch(ga, asked[ga].max { new ComparableVersion(it) })
    if (file == null) throw new IllegalStateException("not served: $ga:$v")
    def dir = new File(target, "aars/${ga.replace(':', '-')}")
    new ZipFile(file).withCloseable { zip ->
        if (file.name.endsWith('.jar')) {
            if (zip.getEntry('META-INF/kotlin-project-structure-metadata.json') != null) return
            if (fresh) unzipJar(new FileInputStream(file))
            return
        }
        zip.entries().each { e ->
            if (e.directory) return
            if (e.name == 'classes.jar' || e.name ==~ /libs\/.*\.jar/) { if (fresh) unzipJar(zip.getInputStream(e)) }
            else if (e.name.startsWith('res/') || e.name == 'R.txt' || e.name == 'AndroidManifest.xml') {
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(e) }
            }
        }
    }
    def rtxt = new File(dir, 'R.txt')
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    if (rtxt.exists() && rtxt.length() > 0) packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}
stamp.parentFile.mkdirs()
stamp.text = resolved

// aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar in some AARs' values.
resDirs.each { res ->
    res.eachFileRecurse { f ->
        if (!(f.parentFile.name.startsWith('values') && f.name.endsWith('.xml'))) return
        def t = f.text
        def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>').replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        if (u != t) f.text = u
    }
}

def gen = new File(target, 'aapt/gen')
gen.deleteDir()
gen.mkdirs()
def apk = new File(target, 'aapt/resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest.path,
           '-I', project.properties['framework.res'], '-S', new File(base, 'src/main/res').path] +
        resDirs.collectMany { ['-S', it.path] } +
        ['-A', new File(base, 'src/main/assets').path, '--extra-packages', packages.unique().join(':'),
         '-J', gen.path, '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// The app's own R.java stays the hand-written one in src/main/java.
new File(gen, 'com/ralberio/free/R.java').delete()

def bc = new File(target, 'generated-sources/buildconfig/com/ralberio/free/BuildConfig.java')
bc.parentFile.mkdirs()
bc.text = """package com.ralberio.free;

public final class BuildConfig {
    public static final String VERSION_NAME = "${project.version}";
    public static final int VERSION_CODE = ${project.properties['version.code']};
    public static final String API_BASE = "${session.userProperties['api.base'] ?: project.properties['api.base']}";
}
"""
[gen, bc.parentFile.parentFile.parentFile.parentFile, new File(base, 'stubs')].each { project.addCompileSourceRoot(it.path) }

def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\nandroid_custom_package=com.ralberio.free\n"
log.info("android: ${versions.size()} AndroidX artifacts, ${resDirs.size()} res folders")
