#!/usr/bin/env python3
"""Resolves the Android libraries' closure the way Gradle does and writes build/deps.lock.

Maven cannot resolve AndroidX graphs as published (exact sibling ranges, -android variants named
without their type), so this reads each module's Gradle metadata (or its POM), follows the
Android/JVM variant, lets the highest requested version win and pins the result, one
`group:artifact:version:type:scope` a line. Run it by hand after changing ROOTS.
"""
import json, os, re, sys, urllib.request, xml.etree.ElementTree as ET

REPO = 'https://repo.maven.apache.org/maven2'
CACHE = os.path.expanduser('~/.m2/repository')
ROOTS = {
    'compile': [
        'androidx.activity:activity-compose:1.9.3',
        'androidx.compose.ui:ui:1.7.6',
        'androidx.compose.foundation:foundation:1.7.6',
        'androidx.compose.material3:material3:1.3.1',
        'androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7',
        'androidx.lifecycle:lifecycle-process:2.8.7',
        'androidx.room:room-runtime:2.8.5',
        'androidx.security:security-crypto:1.1.0',
        'androidx.camera:camera-camera2:1.5.3',
        'androidx.camera:camera-lifecycle:1.5.3',
        'androidx.camera:camera-view:1.5.3',
        'com.google.mlkit:barcode-scanning:17.3.0',
        'com.google.dagger:hilt-android:2.51',
        'com.jakewharton.timber:timber:5.0.1',
        'io.getstream:stream-webrtc-android:1.3.8',
    ],
    'test': ['androidx.compose.ui:ui-test-junit4:1.7.6', 'androidx.test:monitor:1.7.2'],
}
# Provided by the pom itself (Kotlin, OkHttp) or by android-all.
SKIP = re.compile(r'^(org\.jetbrains\.kotlin:|org\.jetbrains\.kotlinx:|com\.squareup\.(okhttp3|okio):|'
                  r'junit:|org\.hamcrest:|com\.google\.dagger:dagger(-lint-aar)?$|javax\.inject:|jakarta\.inject:)')


def fetch(path):
    local = os.path.join(CACHE, path)
    if os.path.exists(local):
        with open(local, 'rb') as f:
            return f.read()
    try:
        data = urllib.request.urlopen(f'{REPO}/{path}', timeout=60).read()
    except urllib.error.HTTPError as e:
        if e.code == 404:
            return None
        raise
    os.makedirs(os.path.dirname(local), exist_ok=True)
    with open(local, 'wb') as f:
        f.write(data)
    return data


def base(g, a, v):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"


def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.\-]', v)]


def served(g, a, v):
    """The version itself, or the next one served when it is not."""
    if fetch(base(g, a, v) + '.pom') is not None:
        return v
    meta = fetch(f"{g.replace('.', '/')}/{a}/maven-metadata.xml")
    vs = [e.text for e in ET.fromstring(meta).iter('version')]
    return min((x for x in vs if vkey(x) > vkey(v)), key=vkey)


def module_deps(g, a, v):
    """(type, [(g, a, v)]) of the Android/JVM runtime variant, following available-at."""
    raw = fetch(base(g, a, v) + '.module')
    if raw is None:
        return pom_deps(g, a, v)
    variants = [x for x in json.loads(raw)['variants']
                if x.get('attributes', {}).get('org.gradle.usage') == 'java-runtime'
                and x.get('attributes', {}).get('org.gradle.category', 'library') == 'library'
                and x.get('attributes', {}).get('org.gradle.docstype') is None]
    rank = {'androidJvm': 0, 'jvm': 1, None: 2}
    variants.sort(key=lambda x: rank.get(x['attributes'].get('org.jetbrains.kotlin.platform.type'), 3))
    if not variants:
        return pom_deps(g, a, v)
    var = variants[0]
    if 'available-at' in var:
        at = var['available-at']
        return 'redirect', [(at['group'], at['module'], at['version'])], []
    files = [f['name'] for f in var.get('files', [])]
    kind = 'aar' if any(n.endswith('.aar') for n in files) else 'jar' if files else 'pom'
    deps, constraints = [], []
    for d in var.get('dependencyConstraints', []):
        ver = d.get('version', {})
        ver = ver.get('strictly') or ver.get('requires')
        if ver:
            constraints.append((d['group'], d['module'], ver.strip('[]').split(',')[0]))
    for d in var.get('dependencies', []):
        if d.get('attributes', {}).get('org.gradle.category') in ('platform', 'enforced-platform'):
            continue
        ver = d.get('version', {})
        ver = ver.get('strictly') or ver.get('requires') or ver.get('prefers')
        if ver:
            deps.append((d['group'], d['module'], ver.strip('[]').split(',')[0]))
    return kind, deps, constraints


def pom_deps(g, a, v):
    ns = '{http://maven.apache.org/POM/4.0.0}'
    root = ET.fromstring(fetch(base(g, a, v) + '.pom'))
    props = {'project.version': v, 'project.groupId': g}
    managed = {}
    chain, node = [], root
    while node is not None:
        chain.append(node)
        par = node.find(ns + 'parent')
        node = None
        if par is not None:
            pg, pa, pv = (par.find(ns + t).text for t in ('groupId', 'artifactId', 'version'))
            node = ET.fromstring(fetch(base(pg, pa, pv) + '.pom'))
    for n in reversed(chain):
        for p in n.findall(f'{ns}properties/*'):
            props[p.tag.replace(ns, '')] = p.text or ''
        for d in n.findall(f'{ns}dependencyManagement/{ns}dependencies/{ns}dependency'):
            managed[(d.findtext(ns + 'groupId'), d.findtext(ns + 'artifactId'))] = d.findtext(ns + 'version')
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
    kind = sub(root.findtext(ns + 'packaging') or 'jar')
    deps = []
    for d in root.findall(f'{ns}dependencies/{ns}dependency'):
        if d.findtext(ns + 'scope') in ('test', 'provided', 'system') or d.findtext(ns + 'optional') == 'true':
            continue
        dg, da = sub(d.findtext(ns + 'groupId')), sub(d.findtext(ns + 'artifactId'))
        dv = sub(d.findtext(ns + 'version') or managed.get((dg, da)))
        if dv:
            deps.append((dg, da, re.sub(r'^[\[(]([^,\])]*).*$', r'\1', dv)))
    return ('aar' if kind == 'aar' else 'jar'), deps, []


pins = {}


def resolve(roots):
    wanted = {}
    for r in roots:
        g, a, v = r.split(':')
        wanted[(g, a)] = v
    while True:
        requested, kinds, seen = dict(wanted), {}, set()
        requested.update({ga: v for ga, v in pins.items() if ga in getattr(resolve, 'last', {})})
        stack = [(g, a) for g, a in wanted]
        while stack:
            ga = stack.pop()
            if ga in seen:
                continue
            seen.add(ga)
            v = served(*ga, requested[ga])
            requested[ga] = v
            kind, deps, constraints = module_deps(*ga, v)
            kinds[ga] = kind
            pins.update({(cg, ca): cv for cg, ca, cv in constraints
                         if vkey(cv) > vkey(pins.get((cg, ca), '0'))})
            for dg, da, dv in deps:
                if SKIP.match(f'{dg}:{da}'):
                    continue
                if (dg, da) not in requested or vkey(dv) > vkey(requested[(dg, da)]):
                    requested[(dg, da)] = dv
                    seen.discard((dg, da))
                stack.append((dg, da))
        if requested == getattr(resolve, 'last', None):
            return {ga: (requested[ga], kinds[ga]) for ga in seen if kinds[ga] in ('aar', 'jar')}
        resolve.last = requested


if __name__ == '__main__':
    main = resolve(ROOTS['compile'])
    test = resolve(ROOTS['compile'] + ROOTS['test'])
    lines = []
    for (g, a), (v, kind) in sorted(test.items()):
        scope = 'compile' if (g, a) in main else 'test'
        lines.append(f'{g}:{a}:{v}:{kind}:{scope}')
    with open(os.path.join(os.path.dirname(__file__), 'deps.lock'), 'w') as f:
        f.write('\n'.join(lines) + '\n')
    print(len(lines), 'artifacts', file=sys.stderr)
