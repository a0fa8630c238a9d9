#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aar, puts their classes into target/classes (those of target/test-aar into
# target/test-classes), and makes R for this library and for each AAR with aapt, plus the resource
# package that Robolectric loads (target/resources.ap_).
set -e
cd target
rm -rf aar-unpacked r
mkdir -p classes r aar-unpacked
res="" packages=""
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt 10 does not know the <id name=…/> shorthand.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
for aar in test-aar/*.aar; do
    unzip -p "$aar" classes.jar > aar-unpacked/classes.jar
    unzip -qo aar-unpacked/classes.jar -d test-classes
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages "${packages#:}" \
    -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
