#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here (no Android SDK, no Gradle).

Called by pom.xml in generate-sources with the target folder. It
- unpacks the AARs that maven-dependency-plugin copied: main ones into target/classes,
  test-only ones (Robolectric's) into target/test-classes;
- compiles src/main/res with the AAR resources using Debian's aapt (aapt1) against the
  framework resources of android-all 14 into target/resources.ap_;
- checks that aapt gave every resource the id the committed R.java holds;
- writes each library's R class (its R.txt symbols, aapt's ids) to target/generated-sources/r;
- writes Robolectric's test_config.properties.
"""
import io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath(sys.argv[1])
AAR_MAIN, AAR_ALL = os.path.join(T, "aar/main"), os.path.join(T, "aar/all")
RES_OUT, GEN_R = os.path.join(T, "aar-res"), os.path.join(T, "generated-sources/r")
APK = os.path.join(T, "resources.ap_")


def unpack_classes(aar, dest, services):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for j in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(j))) as cj:
                for n in cj.namelist():
                    if n.endswith("/") or n == "META-INF/MANIFEST.MF":
                        continue
                    if n.startswith("META-INF/services/"):
                        services.setdefault(n, []).append(cj.read(n).decode())
                        continue
                    out = os.path.join(dest, n)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as f:
                        f.write(cj.read(n))


def write_services(dest, services):
    for n, parts in services.items():
        out = os.path.join(dest, n)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write("\n".join(p.strip() for p in parts) + "\n")


def fix_library_res(res):
    """Rewrites what aapt1 cannot read in newer AAR resources."""
    files = [os.path.join(d, n) for d, _, ns in os.walk(res) for n in ns if n.endswith(".xml")]
    macros, ids = {}, set()
    for p in files:
        t = open(p, encoding="utf-8").read()
        for name, val in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t):
            macros[name] = val.strip()
        ids.update(re.findall(r'@\+id/([\w.]+)', t))
    for p in files:
        t = open(p, encoding="utf-8").read()
        t2 = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        t2 = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t2)
        t2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t2)
        t2 = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t2)
        t2 = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:\w+")', r"\1\2", t2)
        if t2 != t:
            open(p, "w", encoding="utf-8").write(t2)
    return ids


def read_rtxt(path):
    """R.txt lines keyed by (type, name) -> (java type, value)."""
    out = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def main():
    shutil.rmtree(RES_OUT, ignore_errors=True)
    shutil.rmtree(GEN_R, ignore_errors=True)
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    main_aars = sorted(os.listdir(AAR_MAIN))
    test_aars = sorted(set(os.listdir(AAR_ALL)) - set(main_aars))
    for folder, aars, dest in ((AAR_MAIN, main_aars, classes), (AAR_ALL, test_aars, test_classes)):
        services = {}
        for a in aars:
            unpack_classes(os.path.join(folder, a), dest, services)
        write_services(dest, services)

    # Library resources, the dependents before what they depend on (material overrides appcompat).
    order = ["material", "appcompat", "core-splashscreen", "core"]
    libs, ids = [], set()
    for a in sorted(main_aars, key=lambda a: next((i for i, o in enumerate(order) if a.startswith(o + "-")), len(order))):
        d = os.path.join(RES_OUT, a[:-4])
        with zipfile.ZipFile(os.path.join(AAR_MAIN, a)) as z:
            members = [n for n in z.namelist() if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")]
            z.extractall(d, members)
        package = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        if os.path.isdir(os.path.join(d, "res")):
            ids |= fix_library_res(os.path.join(d, "res"))
        libs.append((package, d))
    # Library layouts use @id/x before the @+id/x that declares it: declare them all up front.
    ids_dir = os.path.join(RES_OUT, "ids/values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")

    framework = os.path.join(T, "framework.apk")
    with zipfile.ZipFile(framework, "w") as z:
        for n in ("resources.arsc", "AndroidManifest.xml"):
            z.write(os.path.join(T, "framework", n), n)

    rdir = os.path.join(T, "aapt-r")
    os.makedirs(rdir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(ROOT, "src/main/res")]
    for _, d in libs:
        if os.path.isdir(os.path.join(d, "res")):
            cmd += ["-S", os.path.join(d, "res")]
    cmd += ["-S", os.path.dirname(ids_dir), "-F", APK, "-J", rdir, "--output-text-symbols", rdir]
    subprocess.run(cmd, check=True)
    table = read_rtxt(os.path.join(rdir, "R.txt"))

    # The committed R.java keeps its numbers: aapt must agree with every one of them.
    rjava = open(os.path.join(ROOT, "src/main/java/elrovo/mgx/app/R.java")).read()
    drift = []
    for typ, body in re.findall(r"class (\w+) \{(.*?)private", rjava, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            got = table.get((typ, name), ("", "none"))[1]
            if got == "none" or int(got, 16) != int(value):
                drift.append(f"R.{typ}.{name}: R.java {hex(int(value))}, aapt {got}")
    if drift:
        sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(drift))

    # One R class a library package, with its R.txt symbols and aapt's values.
    symbols = {}
    for package, d in libs:
        r = os.path.join(d, "R.txt")
        if os.path.exists(r):
            symbols.setdefault(package, set()).update(k for k in read_rtxt(r) if k in table)
    for package, keys in symbols.items():
        if not keys:
            continue
        out = os.path.join(GEN_R, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n")
            for typ in sorted({t for t, _ in keys}):
                f.write(f"  public static final class {typ} {{\n")
                for t, name in sorted(k for k in keys if k[0] == typ):
                    jtype, value = table[(t, name)]
                    f.write(f"    public static {jtype} {name} = {'new int[]' if jtype == 'int[]' else ''}{value};\n")
                f.write("  }\n")
            f.write("}\n")

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={APK}\nandroid_custom_package=elrovo.mgx.app\n")


if __name__ == "__main__":
    main()
