# Maven puts no AAR on a class path: this unpacks the AARs that it copied to target/aar, puts
# their classes in target/classes and links the app's resources with theirs into target/cplay.apk.
# R.java stays the app's own: its ids are kept through a public.xml made from it.
set -e
cd target
rm -rf aars res gen
mkdir -p aars gen classes
cp -r ../src/main/res res
awk '/ class /{t=$5} / int /{n=$5; if (t == "style") gsub("_", ".", n); sub(";", "", $7)
  if (t == "id") printf "<item type=\"id\" name=\"%s\" />\n", n
  printf "<public type=\"%s\" name=\"%s\" id=\"%s\" />\n", t, n, $7}' \
  ../src/main/java/com/callerex/cplay/R.java | sed '1i<resources>' > res/values/public.xml
echo '</resources>' >> res/values/public.xml
libs=
packages=
for aar in aar/*.aar; do
  d=aars/$(basename "$aar" .aar)
  mkdir "$d" && (cd "$d" && jar xf "../../$aar")
  [ ! -f "$d/classes.jar" ] || (cd classes && jar xf "../$d/classes.jar")
  [ -d "$d/res" ] || continue
  # aapt v1 does not know <id name=.../>.
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  libs="$libs -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S res $libs \
  --extra-packages "${packages#:}" -J gen -F cplay.apk
rm gen/com/callerex/cplay/R.java
javac -nowarn -d classes $(find gen -name R.java)
