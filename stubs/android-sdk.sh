#!/bin/bash
# Stand-in for the Android SDK, made of Debian's build tools (android-sdk-build-tools 29.0.3) and
# Robolectric's android-all 8.1.0 with the JDK's Java 8 API (from lib/ct.sym) as platform android-27.
# Usage: stubs/android-sdk.sh DIR, then sdk.dir=DIR in local.properties (or ANDROID_HOME=DIR).
# It also puts into the local Maven repository the Android plugin's dependencies that mvn install leaves out.
set -e
DIR="$(mkdir -p "$1" && cd "$1" && pwd)"
M2="$HOME/.m2/repository"
[ -x /usr/lib/android-sdk/build-tools/29.0.3/aapt ] || (apt-get update -qq && apt-get install -y -qq android-sdk-build-tools >/dev/null)
mkdir -p "$DIR/build-tools" "$DIR/platforms/android-27"
ln -sfn /usr/lib/android-sdk/build-tools/29.0.3 "$DIR/build-tools/29.0.3"

for a in org.robolectric:android-all:8.1.0-robolectric-4611349 org.codehaus.groovy:groovy-all:2.4.21 \
        org.apache.httpcomponents:httpclient:4.2.6 org.apache.httpcomponents:httpcore:4.1 \
        org.glassfish.jaxb:jaxb-core:2.2.11 org.glassfish.jaxb:txw2:2.2.11 org.jvnet.staxex:stax-ex:1.7.7 \
        com.sun.xml.fastinfoset:FastInfoset:1.2.13 com.sun.istack:istack-commons-runtime:2.21 \
        javax.xml.bind:jaxb-api:2.2.12-b140109.1041; do
    mvn -B -q dependency:get -Dartifact=$a
done

PLATFORM="$DIR/platforms/android-27"
if [ ! -f "$PLATFORM/android.jar" ]; then
    # android.jar: android-all, then the Java 8 API that javac's boot class path needs. ct.sym keeps it in
    # folders whose name holds 8 (<folder>/<module>/java/lang/Object.sig); ProGuard reads class version 52 only.
    java -cp "$M2/org/codehaus/groovy/groovy-all/2.4.21/groovy-all-2.4.21.jar" groovy.ui.GroovyMain -e '
        import java.util.zip.*
        def out = new ZipOutputStream(new FileOutputStream(args[0] + ".tmp"))
        def names = [] as Set
        def add = { String name, byte[] bytes ->
            if (names.add(name)) { out.putNextEntry(new ZipEntry(name)); out.write(bytes); out.closeEntry() }
        }
        def all = new ZipFile(args[1])
        all.entries().each { if (!it.directory) add(it.name, all.getInputStream(it).bytes) }
        def ct = new ZipFile(args[2])
        ct.entries().each { e ->
            def parts = e.name.split("/")
            if (!e.directory && parts.length > 2 && parts[0].contains("8") && e.name.endsWith(".sig")) {
                byte[] bytes = ct.getInputStream(e).bytes
                bytes[6] = 0; bytes[7] = 52
                add(parts[2..-1].join("/").replaceAll(/\.sig$/, ".class"), bytes)
            }
        }
        out.close()
        new File(args[0] + ".tmp").renameTo(args[0])
    ' "$PLATFORM/android.jar" "$M2/org/robolectric/android-all/8.1.0-robolectric-4611349/android-all-8.1.0-robolectric-4611349.jar" \
        "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/lib/ct.sym"
fi
printf 'AndroidVersion.ApiLevel=27\nPlatform.Version=8.1\nPkg.Revision=3\n' > "$PLATFORM/source.properties"
printf 'ro.build.version.sdk=27\nro.build.version.release=8.1.0\n' > "$PLATFORM/build.prop"
echo "Android SDK stand-in in $DIR"
