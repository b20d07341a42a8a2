#!/usr/bin/env python3
# Writes the stand-in server's catalogue and files into data/: solid-colour placeholder PNGs
# (one colour per image name, in thumb, preview and picture sizes), a placeholder update package,
# a share page and catalogue.json. Run it again after changing the tables below. The live pin's
# preview, files/live-preview.mp4, is a committed one-second placeholder video made once with ffmpeg.
import json, os, struct, zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
COLOURS = {
    'red': (0xE5, 0x39, 0x35), 'orange': (0xFB, 0x8C, 0x00), 'yellow': (0xFD, 0xD8, 0x35),
    'green': (0x43, 0xA0, 0x47), 'blue': (0x1E, 0x88, 0xE5), 'purple': (0x8E, 0x24, 0xAA),
}
SIZES = {'thumb': (240, 400), 'preview': (360, 600), '': (960, 800)}


def png(path, w, h, rgb):
    row = b'\x00' + bytes(rgb) * w
    raw = zlib.compress(row * h, 9)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


def main():
    os.makedirs(os.path.join(DATA, 'img'), exist_ok=True)
    os.makedirs(os.path.join(DATA, 'files'), exist_ok=True)
    for name, rgb in COLOURS.items():
        for size, (w, h) in SIZES.items():
            png(os.path.join(DATA, 'img', name + ('-' + size if size else '') + '.png'), w, h, rgb)
    png(os.path.join(DATA, 'img', 'logo.png'), 480, 800, (0x37, 0x47, 0x4F))
    with open(os.path.join(DATA, 'files', 'update.apk'), 'wb') as f:
        f.write(b'placeholder update package\n')
    with open(os.path.join(DATA, 'files', 'share.html'), 'w', encoding='utf-8') as f:
        f.write('<html><head><meta charset="utf-8"><title>壁纸</title></head><body>来试试这个壁纸应用吧</body></html>\n')

    categories = [('c1', '风景', 'green', 16), ('c2', '动物', 'orange', 16), ('c3', '城市', 'blue', 14), ('c4', '花卉', 'purple', 14)]
    topics = [('t1', '春日', 'yellow', '2014-03-20', '春天的颜色'), ('t2', '海边', 'blue', '2014-03-12', None),
              ('t3', '夜色', 'purple', '2014-03-01', '城市与星空')]
    words = {'c1': ['山', '湖', '草原', '雪山'], 'c2': ['猫', '狗', '鸟', '熊猫'], 'c3': ['街道', '夜景', '高楼', '桥'],
             'c4': ['玫瑰', '樱花', '向日葵', '荷花']}
    colours = list(COLOURS)
    pins = []
    # Each category holds one run of ids, the first category the newest, so paging past the end of
    # one category continues in the next with the same cursor.
    next_id = sum(c[3] for c in categories)
    for cid, ctitle, _, count in categories:
        for i in range(count):
            pid = next_id
            next_id -= 1
            word = words[cid][i % 4]
            pin = {'id': str(pid), 'desc': '%s %s 第%d张' % (ctitle, word, i + 1),
                   'image': colours[pid % len(colours)], 'category': cid,
                   'topics': [t[0] for k, t in enumerate(topics) if pid % 3 == k],
                   'tags': ['home-body'], 'likes': pid % 7, 'downs': pid % 5}
            pins.append(pin)
    for p in pins[:5]:
        p['tags'].append('home-head')
    pins.append({'id': '1000', 'desc': '推荐应用', 'image': 'red', 'category': None, 'topics': [],
                 'tags': ['home-head'], 'likes': 0, 'downs': 0,
                 'promotion': {'file': 'update.apk', 'download': True, 'showDetail': False}})
    # A live pin, listed only in the first series: its preview video is a placeholder file.
    pins.append({'id': '1001', 'desc': '动态 溪流', 'image': 'purple', 'category': None, 'topics': [],
                 'tags': [], 'likes': 0, 'downs': 0, 'live': {'preview': 'live-preview.mp4', 'repeat': 2}})
    pins.sort(key=lambda p: -int(p['id']))

    catalogue = {
        'shareFile': 'share.html',
        # the session's flags: the main title's search button; static pictures set as live wallpapers
        'session': {'canSearch': True, 'forceLive': False},
        'hotWords': ['猫', '樱花', '夜景', '雪山', '熊猫', '桥'],
        'categories': [{'categoryId': c[0], 'title': c[1], 'image': c[2]} for c in categories],
        'topics': [{'topicId': t[0], 'title': t[1], 'image': t[2], 'date': t[3], 'description': t[4]} for t in topics],
        'series': [{'seriId': str(4 - k), 'color': ['#E53935', '#1E88E5', None, '#43A047'][k], 'month': '3月',
                    'date': str(20 - 5 * k), 'title': '%s精选' % categories[k][1],
                    'pins': [p['id'] for p in pins if p['category'] == categories[k][0]][:4] + (['1001'] if k == 0 else [])}
                   for k in range(4)],
        'navis': [
            {'naviId': 'n1', 'color': '#43A047', 'title': '全部专题', 'image': 'yellow', 'type': 'topic-set', 'subListId': None},
            {'naviId': 'n2', 'color': '#1E88E5', 'title': '全部分类', 'image': 'blue', 'type': 'category-set', 'subListId': None},
            {'naviId': 'n3', 'color': '#E53935', 'title': '最新壁纸', 'image': 'red', 'type': 'pinlist', 'subListId': None},
            {'naviId': 'n4', 'color': '#FB8C00', 'title': '春日', 'image': 'orange', 'type': 'topic', 'subListId': 't1'},
            {'naviId': 'n5', 'color': '#8E24AA', 'title': '动物', 'image': 'purple', 'type': 'category', 'subListId': 'c2'},
        ],
        'promotions': [{'appName': '相册', 'image': 'green', 'file': 'update.apk'},
                       {'appName': '天气', 'image': 'blue', 'file': 'update.apk'}],
        'update': {'appVer': 7, 'appShowVer': '1.7', 'file': 'update.apk', 'newFeatureDesc': '修复了一些问题',
                   'remindCount': 3, 'checkAfterTimes': 5, 'checkAfterDays': 3, 'updateStrategy': 1},
        'logo': {'version': 2, 'image': 'logo'},
        'pins': pins,
    }
    with open(os.path.join(DATA, 'catalogue.json'), 'w', encoding='utf-8') as f:
        f.write('{\n')
        items = list(catalogue.items())
        for n, (k, v) in enumerate(items):
            if k == 'pins':
                f.write('"pins": [\n' + ',\n'.join(json.dumps(p, ensure_ascii=False) for p in v) + '\n]')
            else:
                f.write('%s: %s' % (json.dumps(k), json.dumps(v, ensure_ascii=False)))
            f.write(',\n' if n < len(items) - 1 else '\n')
        f.write('}\n')


if __name__ == '__main__':
    main()
