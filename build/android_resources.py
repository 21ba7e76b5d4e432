#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (Maven puts no AAR on a class path).

For each AAR dependency (paths in target/aar-paths.txt): unpack it, copy its classes.jar and
libs/*.jar into target/classes, and rewrite what Debian's aapt (aapt1) can't read in its res.
Then aapt links src/main/res with every AAR's res into target/resources.ap_ (read by
Robolectric), writes the app's R, and each library gets its own R holding only the names of
its R.txt, with the final values.
"""
import os, re, shutil, sys, zipfile, subprocess

target = sys.argv[1]
base = os.path.dirname(target)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.dravinor.witcher'
EXTRA_PACKAGES = ['com.example.animewitcher']
# first-commit R classes: kept, not generated again
KEEP_R = {'androidx.viewpager'}

aars_dir = os.path.join(target, 'aars')
classes = os.path.join(target, 'classes')
gen = os.path.join(target, 'generated-sources', 'r')
os.makedirs(aars_dir, exist_ok=True)
os.makedirs(classes, exist_ok=True)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)

    def styleable(m):
        seen = set()

        def once(a):
            name = re.search(r'<attr name="([^"]+)"', a.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return a.group(0)
        body = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', m.group(0))
        body = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', body)
        return re.sub(r'\s*<attr name="[^"]+"[^>]*/>', once, body)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def fix_res(res):
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
            continue
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if not f.endswith('.xml'):
                continue
            text = open(p, encoding='utf-8').read()
            new = fix_values(text) if d.startswith('values') else re.sub(r'"@id/', '"@+id/', text)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)


libraries = []  # (package, R.txt path)
res_dirs = []
paths = open(os.path.join(target, 'aar-paths.txt')).read().strip().split(os.pathsep)
for aar in sorted(p for p in paths if p.endswith('.aar')):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aars_dir, name)
    if not os.path.exists(os.path.join(out, '.done')):
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if not entry.startswith('META-INF/') and not entry.endswith('/'):
                            z.extract(entry, classes)
        if os.path.isdir(os.path.join(out, 'res')):
            fix_res(os.path.join(out, 'res'))
        open(os.path.join(out, '.done'), 'w').close()
    if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
        res_dirs.append(os.path.join(out, 'res'))
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    rtxt = os.path.join(out, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) and package not in KEEP_R:
        libraries.append((package, rtxt))

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
symbols = os.path.join(target, 'r-symbols')
os.makedirs(symbols, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
       '-S', os.path.join(base, 'src', 'main', 'res')]
for r in res_dirs:
    cmd += ['-S', r]
assets = os.path.join(base, 'src', 'main', 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
        '--extra-packages', ':'.join(EXTRA_PACKAGES), '--output-text-symbols', symbols]
subprocess.run(cmd, check=True)

# final values: "int type name value" or "int[] styleable name { ... }"
final = {}
for line in open(os.path.join(symbols, 'R.txt'), encoding='utf-8'):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    final[(rtype, name)] = (kind, value)

packages = {}
for package, rtxt in libraries:
    groups = packages.setdefault(package, {})
    for line in open(rtxt, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) < 4:
            continue
        kind, rtype, name = parts[0], parts[1], parts[2]
        got = final.get((rtype, name))
        if got is None and '_android_lStar' in name:
            got = final.get((rtype, name.replace('_android_lStar', '_lStar')))
        if got is None:
            continue
        groups.setdefault(rtype, {})[name] = '        public static final %s %s = %s;' % (kind, name, got[1])
for package, groups in packages.items():
    pdir = os.path.join(gen, *package.split('.'))
    os.makedirs(pdir, exist_ok=True)
    with open(os.path.join(pdir, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, lines in sorted(groups.items()):
            f.write('    public static final class %s {\n%s\n    }\n' % (rtype, '\n'.join(lines.values())))
        f.write('}\n')
