#!/usr/bin/env python3
"""Build step run by Maven before compiling: puts the Android libraries pinned in build/deps.lock
on the class paths and compiles the resources.

Maven puts no AAR on a class path, so each AAR's classes.jar (and libs/*.jar) and each plain jar
is unzipped into target/classes (test-only ones into target/test-classes). aapt then compiles
src/main/res with every AAR's res/ into one resource apk and writes R.java for the app and every
library package, as the Android build would. stubs/res comes first, so its stand-in settings win.
"""
import glob, json, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
DEPS = os.path.join(T, 'deps')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def lock():
    with open(os.path.join(ROOT, 'build', 'deps.lock')) as f:
        return [l.split(':') for l in f.read().split()]


def fetch(entries):
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>{k}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        f'</exclusion></exclusions></dependency>' for g, a, v, k, _ in entries)
    os.makedirs(DEPS, exist_ok=True)
    with open(os.path.join(DEPS, 'pom.xml'), 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>deps</groupId><artifactId>deps</artifactId><version>1</version>'
                f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(DEPS, 'pom.xml'),
                    'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies',
                    '-Dmdep.prependGroupId=true', '-DoutputDirectory=' + os.path.join(DEPS, 'lib')],
                   check=True)


def unzip_classes(jar, into):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.endswith(('/', 'module-info.class')) and not n.startswith('META-INF/versions/') and \
                    (n.endswith('.class') or n.endswith('.kotlin_module') or n.startswith('META-INF/services/')):
                z.extract(n, into)


def unpack(entries):
    res_dirs, packages = [], []
    for g, a, v, kind, scope in entries:
        path = os.path.join(DEPS, 'lib', f'{g}.{a}-{v}.{kind}')
        into = os.path.join(T, 'classes' if scope == 'compile' else 'test-classes')
        if kind == 'jar':
            unzip_classes(path, into)
            continue
        out = os.path.join(DEPS, 'aar', f'{g}.{a}')
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                unzip_classes(jar, into)
        with open(os.path.join(out, 'AndroidManifest.xml')) as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            for xml in glob.glob(os.path.join(res, 'values*', '*.xml')):
                with open(xml) as f:
                    text = f.read()
                # aapt v1 knows neither AAPT2's <id name="x"/> shorthand nor API 31's android:lStar.
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                fixed = re.sub(r'<attr name="android:lStar"\s*/>', '', fixed)
                if fixed != text:
                    with open(xml, 'w') as f:
                        f.write(fixed)
    return res_dirs, packages


def aapt(res_dirs, packages):
    gen = os.path.join(T, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M',
           os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(ROOT, 'stubs', 'res'), '-S', os.path.join(ROOT, 'src', 'main', 'res'), '-J', gen, '-F', os.path.join(T, 'resources.ap_'),
           '--extra-packages', ':'.join(sorted(set(packages)))]
    for res in res_dirs:
        cmd += ['-S', res]
    subprocess.run(cmd, check=True)


if __name__ == '__main__':
    stamp = os.path.join(DEPS, 'done.json')
    if not os.path.exists(stamp):
        entries = lock()
        fetch(entries)
        with open(stamp, 'w') as f:
            json.dump(unpack(entries), f)
    with open(stamp) as f:
        aapt(*json.load(f))
