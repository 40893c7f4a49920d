#!/usr/bin/env python3
"""The Android part of the Maven build (Maven has no AAR support; Gradle is not used).

Usage: python3 build/android.py <target dir>   (run by the pom in generate-sources)
- unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes, or target/test-classes
  for AARs that only the tests use;
- links the app's res/ and the AARs' res/ with Debian's aapt against framework-res.apk into
  target/resources.ap_, with R for the app and one R class per library package;
- writes com/android/tools/test_config.properties, where Robolectric looks for the manifest and the
  resources;
- makes the stand-in server's certificate for the online host (target/stub-tls/server.p12), which the
  test JVM also takes as its trust store: it must exist before that JVM starts.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
PACKAGE = "at.solmerel.gschichtl"
AAR = os.path.join(TARGET, "aar")
R_SOURCES = os.path.join(TARGET, "generated-sources/r")


def unpack_classes(archive, dest):
    with zipfile.ZipFile(archive) as aar:
        for name in aar.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with aar.open(name) as jar, zipfile.ZipFile(jar) as classes:
                    classes.extractall(dest)


def unpack_resources(archive, dest, copy):
    """Copies the AAR's res/ (unless [copy] is off: done by an earlier build) for aapt v1, which
    doesn't know aapt2's <id name="x"/> nor the API 31 attribute android:lStar. Returns the
    library's package and its R.txt lines."""
    package, symbols = None, []
    with zipfile.ZipFile(archive) as aar:
        for name in aar.namelist():
            if copy and name.startswith("res/") and not name.endswith("/"):
                data = aar.read(name)
                if name.endswith(".xml") and name.split("/")[1].startswith("values"):
                    text = data.decode("utf-8")
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    text = re.sub(r"[^\n]*android:lStar[^\n]*\n", "", text)
                    data = text.encode("utf-8")
                path = os.path.join(dest, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as out:
                    out.write(data)
            elif name == "AndroidManifest.xml":
                package = re.search(r'package="([^"]+)"', aar.read(name).decode("utf-8")).group(1)
            elif name == "R.txt":
                symbols = aar.read(name).decode("utf-8").splitlines()
    return package, symbols


def library_r(package, symbols, linked):
    """One R class for a library package: its own R.txt names with the ids aapt gave them."""
    types = {}
    for line in symbols:
        parts = line.split(" ", 3)
        if len(parts) < 3:
            continue
        kind, rtype, name = parts[0], parts[1], parts[2]
        value = linked.get((rtype, name))
        if value is None and rtype == "styleable":
            # A dropped framework attribute (android:lStar) points at the library's own one.
            value = linked.get((rtype, name.replace("_android_", "_")))
        if value is None:
            continue
        java = "int[]" if kind == "int[]" else "int"
        types.setdefault(rtype, []).append(f"        public static {java} {name} = {value};")
    if not types:
        return
    folder = os.path.join(R_SOURCES, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    body = "".join(
        f"    public static final class {rtype} {{\n" + "\n".join(fields) + "\n    }\n"
        for rtype, fields in types.items()
    )
    with open(os.path.join(folder, "R.java"), "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    main_aars = sorted(os.listdir(os.path.join(AAR, "main")))
    test_aars = [name for name in sorted(os.listdir(os.path.join(AAR, "test"))) if name not in main_aars]
    res_dirs, libraries = [os.path.join(ROOT, "src/main/res")], {}
    for folder, names, dest in (("main", main_aars, classes), ("test", test_aars, test_classes)):
        for name in names:
            archive = os.path.join(AAR, folder, name)
            unpacked = os.path.join(AAR, "res", name[:-4])
            done = os.path.exists(unpacked + ".done")
            if not done:
                unpack_classes(archive, dest)
                shutil.rmtree(unpacked, ignore_errors=True)
            package, symbols = unpack_resources(archive, unpacked, copy=not done)
            open(unpacked + ".done", "w").close()
            if os.path.isdir(os.path.join(unpacked, "res")):
                res_dirs.append(os.path.join(unpacked, "res"))
            if package and package != PACKAGE:
                libraries.setdefault(package, []).extend(symbols)

    shutil.rmtree(R_SOURCES, ignore_errors=True)
    os.makedirs(R_SOURCES)
    symbols_dir = os.path.join(TARGET, "r-symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    # The first -S wins, so the app's res goes first.
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
               "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"), "-m", "-J", R_SOURCES,
               "--output-text-symbols", symbols_dir]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

    linked = {}
    with open(os.path.join(symbols_dir, "R.txt")) as table:
        for line in table:
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            linked[(rtype, name)] = value
    for package, symbols in libraries.items():
        library_r(package, list(dict.fromkeys(symbols)), linked)

    config = os.path.join(test_classes, "com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={MANIFEST}\n"
                  f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                  f"android_custom_package={PACKAGE}\n")


def stand_in_certificate():
    store = os.path.join(TARGET, "stub-tls", "server.p12")
    if os.path.exists(store):
        return
    os.makedirs(os.path.dirname(store), exist_ok=True)
    subprocess.run(["keytool", "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=api.game.example", "-ext", "SAN=dns:api.game.example", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store, "-storepass", "gschichtl"], check=True)


main()
stand_in_certificate()
