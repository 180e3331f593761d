/*
 * Android side of the Maven build, run by gmavenplus before compilation.
 *
 * Resolves the AndroidX and Google libraries named in the pom's `android.compile` and
 * `android.test` properties with Maven's resolver and Gradle-like rules (a version range is taken
 * at its bound, the aar and jar of one library are one node, the highest version wins), unpacks
 * each AAR's classes.jar (and libs/*.jar) and puts every jar on the compile or test class path.
 * It then merges the manifests (the app's plus the libraries' <activity> and <receiver> elements),
 * runs aapt over src/main/res and every library's res, writes each library's R class from its own
 * R.txt with the final ids, and writes the test_config.properties through which Robolectric finds
 * the resources.
 * The app's own com.example.R is the committed src/main/java/com/example/R.java; public.xml keeps
 * aapt's ids equal to it.
 */
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.zip.ZipFile

def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def base = project.basedir
def out = new File(project.build.directory, 'android')
out.mkdirs()

/** Compares Maven versions. */
int cmp(String a, String b) {
    new org.apache.maven.artifact.versioning.ComparableVersion(a) <=>
        new org.apache.maven.artifact.versioning.ComparableVersion(b)
}

/** A range such as [1.2.0] or [1.0,2.0) is taken at its bound. */
String boundOf(String v) {
    if (!v) return v
    if (!(v.startsWith('[') || v.startsWith('('))) return v
    def parts = v.replaceAll(/[\[\]\(\)]/, '').split(',', -1)*.trim().findAll { it }
    parts ? parts[0] : v
}

def descriptors = [:]
def descriptorOf = { String ga, String v ->
    def key = "$ga:$v".toString()
    if (!descriptors.containsKey(key)) {
        def (g, a) = ga.split(':')
        def req = new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null)
        descriptors[key] = repoSystem.readArtifactDescriptor(repoSession, req)
    }
    descriptors[key]
}

/** Resolves the roots into ga -> version, the highest version of each library winning. */
def resolveGraph = { List<String> roots ->
    def chosen = [:] as LinkedHashMap<String, String>
    def queue = [] as LinkedList
    def offer = { String ga, String v ->
        def cur = chosen[ga]
        if (cur == null || cmp(v, cur) > 0) {
            chosen[ga] = v
            queue << [ga, v]
        }
    }
    roots.each { r -> def p = r.split(':'); offer("${p[0]}:${p[1]}".toString(), p[2]) }
    while (queue) {
        def (ga, v) = queue.poll()
        if (chosen[ga] != v) continue
        descriptorOf(ga, v).dependencies.each { d ->
            if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
            def art = d.artifact
            def dga = "${art.groupId}:${art.artifactId}".toString()
            offer(dga, boundOf(art.version))
        }
    }
    chosen
}

def listOf = { String name -> (project.properties[name] ?: '').split(/[\s,]+/).findAll { it } as List }
def compileRoots = listOf('android.compile')
def testRoots = listOf('android.test')

def mavenArtifacts = new LinkedHashSet(project.artifacts)
def compileSet = resolveGraph(compileRoots)
def allSet = resolveGraph(compileRoots + testRoots)

/** Downloads ga:v as an aar, else a jar; a pom-only library (a Kotlin multiplatform root) has none. */
def fetch = { String ga, String v ->
    def (g, a) = ga.split(':')
    for (ext in ['aar', 'jar']) {
        try {
            return repoSystem.resolveArtifact(repoSession,
                new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
        } catch (Exception ignored) {
        }
    }
    null
}

def libsDir = new File(out, 'libs')
def libraries = []   // [ga, version, scope, dir or null]
def classpath = []   // [ga, version, scope, jar]
allSet.each { ga, v ->
    def scope = compileSet.containsKey(ga) ? 'compile' : 'test'
    def mavenOne = mavenArtifacts.find { "${it.groupId}:${it.artifactId}" == ga }
    if (mavenOne != null) {
        if (cmp(mavenOne.version, v) >= 0 && mavenOne.type != 'aar') {
            // Brought in by a test dependency too (bcprov by Robolectric), it still compiles the app.
            if (scope == 'compile') mavenOne.scope = 'compile'
            return
        }
        mavenArtifacts.remove(mavenOne)
    }
    // A multiplatform root whose -android or -jvm variant is present carries no classes of its own.
    if (allSet.containsKey(ga + '-android') || allSet.containsKey(ga + '-jvm')) return
    def file = fetch(ga, v)
    if (file == null) return
    if (file.name.endsWith('.aar')) {
        def dir = new File(libsDir, ga.replace(':', '-'))
        def stamp = new File(dir, '.version')
        if (!stamp.exists() || stamp.text != v) {
            dir.deleteDir()
            dir.mkdirs()
            new ZipFile(file).withCloseable { zip ->
                zip.entries().each { e ->
                    if (e.directory) return
                    def target = new File(dir, e.name)
                    target.parentFile.mkdirs()
                    target.withOutputStream { os -> os << zip.getInputStream(e) }
                }
            }
            fixResources(new File(dir, 'res'))
            stamp.text = v
        }
        libraries << [ga, v, scope, dir]
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.exists() }.eachWithIndex { jar, i -> classpath << [ga + (i ? ":$i" : ''), v, scope, jar] }
    } else {
        classpath << [ga, v, scope, file]
    }
}

// Maven's own artifacts that are AARs (e.g. androidx.test:monitor under Robolectric) go the same way.
mavenArtifacts.findAll { it.type == 'aar' }.each { art ->
    mavenArtifacts.remove(art)
    def ga = "${art.groupId}:${art.artifactId}".toString()
    if (classpath.any { it[0] == ga }) return
    def dir = new File(libsDir, ga.replace(':', '-'))
    dir.mkdirs()
    new ZipFile(art.file).withCloseable { zip ->
        def e = zip.getEntry('classes.jar')
        if (e) new File(dir, 'classes.jar').withOutputStream { os -> os << zip.getInputStream(e) }
    }
    classpath << [ga, art.version, art.scope, new File(dir, 'classes.jar')]
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def added = classpath.collect { ga, v, scope, jar ->
    def (g, a) = ga.split(':')
    def classifier = ga.split(':').size() > 2 ? "lib${ga.split(':')[2]}" : null
    def art = new MavenArtifact(g, a, v, scope, 'jar', classifier, jarHandler)
    art.file = jar
    art.resolved = true
    art
}
project.resolvedArtifacts = new LinkedHashSet(mavenArtifacts + added)
new File(out, 'classpath.txt').text = classpath.collect { "${it[0]}:${it[1]} ${it[2]} ${it[3]}" }.join('\n') + '\n'

/**
 * Makes a library's resources readable by aapt v1: drops android:lStar lines, rewrites
 * <id name="x"/> as <item type="id" name="x"/>, and drops folders qualified above -v29 but
 * the layouts (the app widget library lays out by them on newer systems).
 */
def fixResources(File res) {
    if (!res.isDirectory()) return
    res.listFiles().each { folder ->
        def m = folder.name =~ /-v(\d+)/
        if (m.find() && m.group(1).toInteger() > 29 && !folder.name.startsWith('layout-')) { folder.deleteDir(); return }
        folder.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.text
            def fixed = text.readLines().findAll { !it.contains('android:lStar') }.join('\n')
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            if (fixed != text) f.text = fixed
        }
    }
}

// Manifest: the app's, plus the libraries' <activity> elements (ui-test needs ComponentActivity)
// and <receiver> elements (a widget tap's PendingIntent reaches Glance's callback receiver), their
// tools: attributes dropped as a manifest merger drops them.
def appManifest = new File(base, 'src/main/AndroidManifest.xml').text
def components = libraries.collect { ga, v, scope, dir ->
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return []
    def text = mf.text
    def pkg = (text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : '' }
    (text =~ /(?s)<(activity|receiver)\b[^>]*?\/>|<(activity|receiver)\b[^>]*[^\/]>.*?<\/\2>/).collect {
        it[0].replaceAll(/android:name="\./, "android:name=\"${pkg}.").replaceAll(/\s+tools:\w+="[^"]*"/, '')
    }
}.flatten()
def merged = appManifest.replace('</application>', components.join('\n') + '\n    </application>')
def mergedManifest = new File(out, 'AndroidManifest.xml')
mergedManifest.text = merged

// aapt: the app's res first, then every library's.
def rDir = new File(out, 'r')
rDir.deleteDir()
rDir.mkdirs()
def assets = new File(base, 'src/main/assets')
def assetsOut = assets.isDirectory() ? assets : new File(out, 'assets').with { it.mkdirs(); it }
def apk = new File(out, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-S', new File(base, 'src/main/res').path]
libraries.each { ga, v, scope, dir -> if (new File(dir, 'res').isDirectory()) cmd += ['-S', new File(dir, 'res').path] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-A', assetsOut.path,
        '-J', rDir.path, '--output-text-symbols', out.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(new StringBuffer(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// Library R classes from their own R.txt, with the final ids.
def finalIds = [:]
new File(out, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.matches()) finalIds["${m.group(2)}/${m.group(3)}".toString()] = [m.group(1), m.group(4)]
}
def genDir = new File(project.build.directory, 'generated-sources/android')
genDir.deleteDir()
def packages = [:] as TreeMap   // package -> type -> name -> [kind, value]
libraries.each { ga, v, scope, dir ->
    def rTxt = new File(dir, 'R.txt')
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!rTxt.exists() || !mf.exists()) return
    def pkg = (mf.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
    if (!pkg) return
    def types = packages.computeIfAbsent(pkg) { [:] as TreeMap }
    rTxt.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) .*$/
        if (!m.matches()) return
        def id = finalIds["${m.group(2)}/${m.group(3)}".toString()]
        if (id != null) types.computeIfAbsent(m.group(2)) { [:] as TreeMap }[m.group(3)] = id
    }
}
packages.each { pkg, types ->
    if (!types) return
    def src = new StringBuilder("package $pkg;\n\n/** Generated from the libraries' R.txt with the app's final ids. */\npublic final class R {\n")
    types.each { type, fields ->
        src << "    public static final class $type {\n"
        fields.each { name, id -> src << "        public static ${id[0]} $name = ${id[1]};\n" }
        src << "    }\n"
    }
    src << "}\n"
    def file = new File(genDir, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = src.toString()
}
project.addCompileSourceRoot(genDir.path)

// Robolectric's binary-resources configuration.
def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${mergedManifest.path}
android_resource_apk=${apk.path}
android_merged_assets=${assetsOut.path}
android_custom_package=com.example
"""
log.info("Android: ${libraries.size()} libraries, ${classpath.size()} jars on the class paths")
