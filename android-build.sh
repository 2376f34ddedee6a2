#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, runs aapt on src/main/res and the AARs' res to write the R classes
# and the resources apk, and tells Robolectric where that apk is.
# Usage: android-build.sh <aapt> <framework-res.apk>
set -euo pipefail
AAPT=$1
FRAMEWORK=$2
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # unpack <aar> <classes dir>
	local dir
	dir=$T/aar-unpacked/$(dirname "${1#$T/aar/}" | tr / .)
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$OLDPWD/$1")
	for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
	done
	rm -rf "$2/META-INF"
}
for a in $(find $T/aar/main -name '*.aar' | sort); do unpack "$a" $T/classes; done
for a in $(find $T/aar/test -name '*.aar' 2>/dev/null | sort); do unpack "$a" $T/test-classes; done

RES=() PKGS=com.alderen.mobile.android.base.lib
for d in $T/aar-unpacked/*; do
	[ -d "$d/res" ] && RES+=(-S "$d/res")
	p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
	PKGS=$PKGS:$p
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
"$AAPT" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
	"${ASSETS[@]}" -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=src/main/AndroidManifest.xml
android_custom_package=com.alderen.mobile.android.fzzs.patient
PROPS
