#!/usr/bin/env python3
"""Android build steps Maven has no plugin for, run by exec-maven-plugin in generate-sources.

Usage: android.py <target dir> (reads the libraries from main-libraries.txt and test-aars.txt there,
which Maven writes)
- Unpacks the classes of every main library (for an AAR: its classes.jar and libs/*.jar) into
  target/classes, where kapt finds them too, and those of the test AARs into target/test-classes.
- Copies each AAR's res/ with the rewrites Debian's aapt v1 (API 29 framework) needs, then links the
  app's res/ and assets/ with them into R (package ralleren.ivo and one R per library package) and
  target/resources.apk.
- Puts back ColorStateListItem_android_lStar, which androidx.core reads and API 29 lacks.
- Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 16844359  # android.R.attr.lStar in android-all 35
APP_PACKAGE = "ralleren.ivo"
# Packages whose R the first commit already holds.
COMMITTED_R = {"androidx.cardview"}

target = sys.argv[1]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
classes = os.path.join(target, "classes")
aar_res = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(classes, exist_ok=True)

framework_attrs = set(re.findall(r"android:attr/(\w+)", subprocess.run(
    ["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout))


def unpack_classes(jar, into):
    """Classes, and the .kotlin_module files through which Kotlin finds top-level functions."""
    for entry in jar.namelist():
        if (entry.endswith(".class") and not entry.startswith("META-INF/")) or entry.endswith(".kotlin_module"):
            jar.extract(entry, into)


def unpack_aar_classes(zf, into):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zf.open(name) as jar, zipfile.ZipFile(jar) as inner:
                unpack_classes(inner, into)


def known_android_attr(match):
    return match.group(1) in framework_attrs


def rewrite(path, in_values, macros):
    text = open(path, encoding="utf-8").read()
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    if in_values:
        text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
        text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
        text = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>([^<]*%)</dimen>",
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:)", r"<attr \1", text)
        text = re.sub(r"(<attr\s+name=\"android:\w+\")\s+format=\"[^\"]*\"", r"\1", text)
        text = re.sub(r"\s*<attr\s+name=\"android:(\w+)\"[^>]*/>",
                      lambda m: m.group(0) if m.group(1) in framework_attrs else "", text)
        text = re.sub(r"\s*<item\s+name=\"android:(\w+)\"[^>]*>[^<]*</item>",
                      lambda m: m.group(0) if m.group(1) in framework_attrs else "", text)
    else:
        text = text.replace("\"@id/", "\"@+id/")
    text = re.sub(r"\s+android:(\w+)=\"[^\"]*\"",
                  lambda m: m.group(0) if m.group(1) in framework_attrs else "", text)
    open(path, "w", encoding="utf-8").write(text)


def copy_res(aar, zf, dest):
    names = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
    if not names:
        return False
    for n in names:
        folder = n.split("/")[1]
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        zf.extract(n, dest)
    macros = {}
    for root, _, files in os.walk(os.path.join(dest, "res")):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                text = open(os.path.join(root, f), encoding="utf-8").read()
                macros.update(dict(re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>([^<]*)</macro>", text)))
    for root, _, files in os.walk(os.path.join(dest, "res")):
        for f in files:
            if f.endswith(".xml"):
                rewrite(os.path.join(root, f), os.path.basename(root).startswith("values"), macros)
    return True


def libraries(listing):
    return [p for p in open(os.path.join(target, listing)).read().strip().split(os.pathsep) if p]


unpacked = os.path.join(target, "unpacked")
os.makedirs(unpacked, exist_ok=True)
for listing, into in (("main-libraries.txt", classes), ("test-aars.txt", os.path.join(target, "test-classes"))):
    for entry in libraries(listing):
        stamp = os.path.join(unpacked, os.path.basename(entry))
        if os.path.exists(stamp):
            continue
        with zipfile.ZipFile(entry) as zf:
            if entry.endswith(".aar"):
                unpack_aar_classes(zf, into)
            else:
                unpack_classes(zf, into)
        open(stamp, "w").close()

res_dirs, packages = [], []
for entry in libraries("main-libraries.txt"):
    if not entry.endswith(".aar"):
        continue
    name = os.path.basename(entry)[:-4]
    dest = os.path.join(aar_res, name)
    with zipfile.ZipFile(entry) as zf:
        stamp = os.path.join(dest, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            os.makedirs(dest)
            copy_res(entry, zf, dest)
            open(stamp, "w").close()
        manifest = zf.read("AndroidManifest.xml").decode("utf-8")
    package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
    if os.path.isdir(os.path.join(dest, "res")):
        res_dirs.append(os.path.join(dest, "res"))
        if package not in COMMITTED_R and package not in packages:
            packages.append(package)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.apk")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    command += ["-S", d]
if os.path.isdir(os.path.join(base, "src/main/assets")):
    command += ["-A", os.path.join(base, "src/main/assets")]
command += ["-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
result = subprocess.run(command, capture_output=True, text=True)
if result.returncode != 0:
    sys.exit("aapt failed:\n" + result.stderr)


def put_back_lstar(path):
    text = open(path, encoding="utf-8").read()
    m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        return
    ids = [int(x.strip(), 0) for x in m.group(1).split(",") if x.strip()]
    position = sum(1 for i in ids if i < LSTAR)
    ids.insert(position, LSTAR)
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem = {%s};"
                        % ", ".join("0x%08x" % i for i in ids))
    text = re.sub(r"public static final int ColorStateListItem_(\w+) = (\d+);",
                  lambda f: "public static final int ColorStateListItem_%s = %d;"
                  % (f.group(1), int(f.group(2)) + (1 if int(f.group(2)) >= position else 0)), text)
    text = text.replace(m.group(0).split("=")[0].rstrip(),
                        "public static final int ColorStateListItem_android_lStar = %d;\n        %s"
                        % (position, m.group(0).split("=")[0].rstrip()), 1)
    open(path, "w", encoding="utf-8").write(text)


for root, _, files in os.walk(gen):
    for f in files:
        if f == "R.java":
            put_back_lstar(os.path.join(root, f))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    out.write("android_resource_apk=%s\n" % apk)
    out.write("android_custom_package=%s\n" % APP_PACKAGE)
