// The Android part of the build, run by gmavenplus in the initialize phase:
//  1. resolves the Android-world libraries named in the pom's <android.libraries> (AARs, Kotlin multiplatform roots
//     whose JVM artifact is named only in Gradle .module metadata) with Maven's own resolver: highest requested
//     version wins, <android.managed> wins over that;
//  2. unpacks each AAR under target/aar and puts its jars on the compile and test class paths;
//  3. lays out the source set: src/main/java less the files named in build/excluded.txt;
//  4. runs Debian's aapt over src/main/res and the AARs' res and assets dirs: the R classes and the resources apk Robolectric loads.
import groovy.json.JsonSlurper
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

import java.nio.file.Files
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories

def coords = { String text -> text.split(/\s+/).findAll { it }.collect { it.split(':') } }
def roots = coords(project.properties['android.libraries'])
def managed = coords(project.properties['android.managed']).collectEntries { [("${it[0]}:${it[1]}".toString()): it[2]] }
def mavenOwned = project.artifacts.collect { "${it.groupId}:${it.artifactId}".toString() } as Set

def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def plainVersion = { String v ->
    if (v == null) return null
    if (v.startsWith('[') || v.startsWith('(')) v = v.substring(1, v.length() - 1).split(',').find { it.trim() }
    v?.trim()
}
def fetch = { String g, String a, String ext, String v ->
    try {
        system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), repos, null)).artifact.file
    } catch (Exception ignored) {
        null
    }
}

// A node: the dependencies (g, a, version, constraint?) and the file of one module at one version.
def nodes = [:]
def node
node = { String g, String a, String v ->
    def key = "$g:$a:$v".toString()
    if (nodes.containsKey(key)) return nodes[key]
    def deps = []
    File file = null
    def moduleFile = fetch(g, a, 'module', v)
    def variant = null
    if (moduleFile != null) {
        def module = new JsonSlurper().parse(moduleFile)
        def runtime = (module.variants ?: []).findAll { vr ->
            def at = vr.attributes ?: [:]
            (at['org.gradle.category'] ?: 'library') == 'library' &&
                (at['org.gradle.usage'] in ['java-runtime', 'java-api']) && at['org.jetbrains.kotlin.platform.type'] != null
        }
        def rank = { vr ->
            def at = vr.attributes
            (at['org.jetbrains.kotlin.platform.type'] == 'androidJvm' ? 0 : at['org.jetbrains.kotlin.platform.type'] == 'jvm' ? 2 : 9) +
                (at['org.gradle.usage'] == 'java-runtime' ? 0 : 1) + (vr.name.toLowerCase().contains('debug') ? 4 : 0)
        }
        variant = runtime.findAll { rank(it) < 9 }.min { rank(it) }
    }
    if (variant != null) {
        if (variant['available-at']) {
            def at = variant['available-at']
            deps << [at.group, at.module, at.version, false]
        } else {
            (variant.dependencies ?: []).each { d ->
                def cat = d.attributes?.get('org.gradle.category')
                def ver = d.version?.strictly ?: d.version?.requires ?: d.version?.prefers
                if (cat in ['platform', 'enforced-platform'] || ver == null) return
                deps << [d.group, d.module, plainVersion(ver), false]
            }
            (variant.dependencyConstraints ?: []).each { d ->
                def ver = d.version?.strictly ?: d.version?.requires ?: d.version?.prefers
                if (ver != null) deps << [d.group, d.module, plainVersion(ver), true]
            }
            def name = variant.files?.getAt(0)?.name
            if (name != null) file = fetch(g, a, name.substring(name.lastIndexOf('.') + 1), v)
        }
    } else {
        def descriptor = system.readArtifactDescriptor(repoSession,
            new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
        descriptor.dependencies.each { d ->
            if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
            deps << [d.artifact.groupId, d.artifact.artifactId, plainVersion(d.artifact.version), false]
        }
        file = fetch(g, a, 'jar', v) ?: fetch(g, a, 'aar', v)
    }
    nodes[key] = [deps: deps, file: file]
}

// Versions: iterate the closure from the roots until the highest requested versions stop changing.
def selected = [:]
roots.each { selected["${it[0]}:${it[1]}".toString()] = it[2] }
def reached
while (true) {
    def before = new LinkedHashMap(selected)
    reached = new LinkedHashSet()
    def constraints = [:]
    def queue = new ArrayDeque(roots.collect { "${it[0]}:${it[1]}".toString() })
    while (!queue.isEmpty()) {
        def ga = queue.poll()
        if (!reached.add(ga)) continue
        def (g, a) = ga.split(':')
        def v = managed[ga] ?: selected[ga]
        node(g, a, v).deps.each { d ->
            def dga = "${d[0]}:${d[1]}".toString()
            if (mavenOwned.contains(dga)) return
            if (d[3]) {
                if (newer(d[2], constraints[dga])) constraints[dga] = d[2]
                return
            }
            if (newer(d[2], selected[dga])) selected[dga] = d[2]
            queue.add(dga)
        }
    }
    constraints.each { ga, v -> if (reached.contains(ga) && newer(v, selected[ga])) selected[ga] = v }
    if (before == selected) break
}

// Files: jars as they are, AARs unpacked.
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def added = new LinkedHashSet()
def aarDirs = []
reached.each { ga ->
    def (g, a) = ga.split(':')
    def v = managed[ga] ?: selected[ga]
    File file = node(g, a, v).file
    if (file == null) return
    def jars = []
    if (file.name.endsWith('.aar')) {
        def dir = new File(target, "aar/$g/$a-$v")
        if (!new File(dir, '.done').exists()) {
            dir.deleteDir()
            new ZipFile(file).withCloseable { zip ->
                zip.entries().each { e ->
                    if (e.isDirectory()) return
                    def out = new File(dir, e.name)
                    out.parentFile.mkdirs()
                    out.bytes = zip.getInputStream(e).bytes
                }
            }
            new File(dir, '.done').text = ''
        }
        if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
        aarDirs << dir
    } else {
        jars << file
    }
    jars.eachWithIndex { jar, i ->
        def artifact = new org.apache.maven.artifact.DefaultArtifact(g, a, v, 'compile', 'jar', i == 0 ? null : "lib$i", handler)
        artifact.file = jar
        added << artifact
    }
}
project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + added))
log.info("Android libraries: ${added.size()} jars from ${reached.size()} modules, ${aarDirs.size()} AARs")

// Sources: src/main/java less the exclude list, laid out as links.
def sourceDir = new File(base, 'src/main/java')
def excluded = new File(base, 'build/excluded.txt').readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
def included = new File(target, 'included-src')
included.deleteDir()
int left = 0
sourceDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = sourceDir.toPath().relativize(f.toPath()).toString()
    if (excluded.contains(rel)) { left++; return }
    def link = new File(included, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
}
def gen = new File(target, 'generated-sources/r')
project.compileSourceRoots.clear()
project.addCompileSourceRoot(included.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)
project.addCompileSourceRoot(gen.path)
log.info("Sources: ${left} files left out (build/excluded.txt)")

// Resources: aapt over our res and each AAR's res (with what aapt v1 can't read rewritten).
def resDirs = [new File(base, 'src/main/res')]
def packages = []
aarDirs.each { dir ->
    def res = new File(dir, 'res')
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (pkg != null && new File(dir, 'R.txt').exists()) packages << pkg
    }
    if (!res.isDirectory()) return
    def fixed = new File(dir, 'res-aapt')
    if (!new File(fixed, '.done').exists()) {
        fixed.deleteDir()
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def out = new File(fixed, res.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                out.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            } else {
                out.bytes = f.bytes
            }
        }
        new File(fixed, '.done').text = ''
    }
    resDirs << fixed
}
gen.mkdirs()
def apk = new File(target, 'resources.apk')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen.path, '-M', manifest.path,
           '-I', project.properties['framework.res'], '-F', apk.path]
resDirs.findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
// Assets: ours and each AAR's (okhttp-android's PublicSuffixDatabase.list) gathered in one dir for aapt's -A.
def assets = new File(target, 'assets')
assets.deleteDir()
([new File(base, 'src/main')] + aarDirs).collect { new File(it, 'assets') }.findAll { it.isDirectory() }.each { dir ->
    dir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(assets, dir.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}
if (assets.isDirectory()) cmd += ['-A', assets.path]
def extra = (packages as LinkedHashSet) - ['tv.own.owntv', 'tv.own.owntv.core']
if (extra) cmd += ['--extra-packages', extra.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(new StringBuffer(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// Robolectric finds the resources through this file on the test class path.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\nandroid_custom_package=tv.own.owntv\n"
