#!/usr/bin/env python3
"""Puts the AAR libraries on the class paths and makes R: run by maven-antrun at initialize.

Maven puts no AAR on a class path, so each AAR that dependency:copy-dependencies left in
target/aars/<scope> is opened here: its classes.jar and libs/*.jar go into target/classes (test
scope: target/test-classes), its res/ is merged by aapt with the app's (the app's first: leftmost
wins), and R.java for the app and each library package is compiled into target/classes.
Robolectric finds the manifest and the compiled resources through test_config.properties.
"""
import glob, hashlib, io, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
work = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
framework = '/usr/share/android-framework-res/framework-res.apk'


def extract_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            # Kotlin finds top-level functions through the .kotlin_module files.
            if (name.endswith('.class') and not name.startswith('META-INF/')) or name.endswith('.kotlin_module'):
                jar.extract(name, dest)


def fix_res(res):
    """aapt 10 rejects some newer resource syntax; rewrite it in place."""
    for path in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
        if '/layout' in path:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def open_aars(scope, dest):
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', scope, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if 'classes.jar' in names:
                extract_jar(z.read('classes.jar'), dest)
            for n in names:
                if n.startswith('libs/') and n.endswith('.jar'):
                    extract_jar(z.read(n), dest)
            for n in names:
                if n.startswith('res/') or n in ('AndroidManifest.xml', 'R.txt'):
                    z.extract(n, out)
        res = os.path.join(out, 'res')
        package = None
        rtxt = os.path.join(out, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if os.path.isdir(res):
            fix_res(res)
        libs.append((res if os.path.isdir(res) else None, package))
    return libs


def fingerprint():
    h = hashlib.sha1()
    files = [os.path.join(base, 'pom.xml'), os.path.abspath(__file__), manifest]
    files += sorted(glob.glob(os.path.join(app_res, '**', '*'), recursive=True))
    files += sorted(glob.glob(os.path.join(target, 'aars', '*', '*.aar')))
    for p in files:
        if os.path.isfile(p):
            h.update(p.encode())
            with open(p, 'rb') as f:
                h.update(f.read())
    return h.hexdigest()


stamp = os.path.join(target, 'aar.stamp')
now = fingerprint()
if os.path.exists(stamp) and open(stamp).read() == now and os.path.isdir(os.path.join(classes, 'com', 'brideto', 'app')):
    print('aar.py: up to date')
    sys.exit(0)

shutil.rmtree(work, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
main_libs = open_aars('main', classes)
test_libs = open_aars('test', test_classes)

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
packages = sorted({p for _, p in main_libs + test_libs if p and p != 'com.brideto.app'})
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', manifest, '-S', app_res]
for res, _ in main_libs + test_libs:
    if res:
        cmd += ['-S', res]
cmd += ['-I', framework, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
        '--extra-packages', ':'.join(packages)]
subprocess.run(cmd, check=True)

sources = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
with open(os.path.join(target, 'r-sources.txt'), 'w') as f:
    f.write('\n'.join(sources))
subprocess.run(['javac', '-nowarn', '-g:none', '-d', classes, '@' + os.path.join(target, 'r-sources.txt')],
               check=True)

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % manifest)
    f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    f.write('android_custom_package=com.brideto.app\n')
with open(stamp, 'w') as f:
    f.write(now)
print('aar.py: %d libraries, %d R classes' % (len(main_libs) + len(test_libs), len(sources)))
