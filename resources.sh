#!/bin/sh
# Puts the classes of the AARs in target/aar on the class path and links the resources with aapt2,
# which makes each library's R class and the apk that Robolectric reads.
set -e
top=$(pwd)
work=target/res
rm -rf $work target/generated-sources/r
mkdir -p $work target/classes target/generated-sources/r
packages=""
libraries=""
for aar in target/aar/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "$top/$dir/classes.jar")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        if [ -d "$dir/res" ]; then
            aapt2 compile --dir "$dir/res" -o "$dir.flata"
            libraries="$libraries -R $dir.flata"
        fi
    fi
done
aapt2 compile --dir src/main/res -o $work/app.flata
aapt2 link -o target/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay \
    $libraries -R $work/app.flata --java target/generated-sources/r --extra-packages "${packages#:}"
rm target/generated-sources/r/cz/pelvonix/mbk/R.java
