#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths and runs
# Debian's aapt to make R for the app and the libraries and the resource APK for Robolectric.
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aars/unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aars/ids/values"

unpack() { # aar, folder, classes dir
    mkdir -p "$2"
    unzip -qo "$1" -d "$2" 'AndroidManifest.xml' 'R.txt' 'classes.jar' 'libs/*' 'res/*' 2>/dev/null || true
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$3" -x 'META-INF/*' >/dev/null 2>&1 || true
    done
    return 0
}

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$unpacked/$name"
    unpack "$aar" "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know three aapt2-era idioms of the AARs' values files
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r perl -0pi -e '
            s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/<id name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
            s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
            s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;'
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# Jetifier's part of an Android build: the player library still names two support-library classes
# (same-length names, so the class files stay valid)
find "$target/classes/cn/jzvd" -name '*.class' -print0 | xargs -0 -r perl -0777 -pi -e '
    s#android/support/v7/app/AppCompatActivity#androidx/appcompat/app/AppCompatActivity#g;
    s#android/support/v7/view/ContextThemeWrapper#androidx/appcompat/view/ContextThemeWrapper#g;'

for aar in "$target"/aars/test/*.aar; do
    name="$(basename "$aar" .aar)"
    [ -f "$target/aars/main/$name.aar" ] || unpack "$aar" "$unpacked/test-$name" "$target/test-classes"
done

# material's layouts use @id/x before any @+id/x: declare every id the AARs name
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$unpacked"/*/R.txt 2>/dev/null | awk '$1=="int" && $2=="id" {print "    <item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
    echo '</resources>'
} > "$target/aars/ids/values/aar_ids.xml"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -S "$target/aars/ids" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
