// Runs assets/web_filter.js as FeedActivity does, in a small page made for each case.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/web_filter.js'), 'utf8');
const off = {
  hideAds: false, hideSuggested: false, followingFeed: false, blockReels: false,
  allowDmReels: false, hideExplore: false, skipStoryAds: false, debug: false, app: true,
};

// jsdom loads no other page, so the filter gets a location whose replace() is recorded.
function page(address, body, settings, before = () => {}) {
  const dom = new JSDOM(`<!DOCTYPE html><body>${body}</body>`, { url: 'https://www.instagram.com' + address, runScripts: 'outside-only' });
  const win = dom.window;
  const replaced = [];
  const logs = [];
  win.console.log = (message) => logs.push(message);
  win.pageLocation = {
    get pathname() { return win.location.pathname; },
    get search() { return win.location.search; },
    replace: (to) => replaced.push(to),
  };
  before(win);
  const cfg = JSON.stringify(Object.assign({}, off, settings));
  win.eval(`(function (location) {\nvar __rbCfg = ${cfg};\n${source}\n})(window.pageLocation);`);
  const shown = (selector) => win.document.querySelector(selector).style.display !== 'none';
  return { win, replaced, logs, shown };
}

const settle = () => new Promise((resolve) => setTimeout(resolve, 150));

test('hideAds hides posts marked Sponsored or Ad, also ones that show up later', async () => {
  const p = page('/?variant=following', '<main><article id="a"><span>Sponsored</span></article><article id="b"><span>Adam</span></article></main>', { hideAds: true });
  await settle();
  assert.equal(p.shown('#a'), false);
  assert.equal(p.shown('#b'), true);
  p.win.document.querySelector('main').insertAdjacentHTML('beforeend', '<article id="c"><div><span>Ad</span></div></article>');
  await settle();
  assert.equal(p.shown('#c'), false);
});

test('hideSuggested hides suggested posts and suggested-account blocks', async () => {
  const body = '<main><div><article id="post"><span>Suggested for you</span></article><article id="friend"><span>Hi</span></article>' +
    '<div id="accounts"><div><span>Suggested for you</span></div><button>Follow</button></div></div></main>';
  const p = page('/?variant=following', body, { hideSuggested: true });
  await settle();
  assert.equal(p.shown('#post'), false);
  assert.equal(p.shown('#accounts'), false);
  assert.equal(p.shown('#friend'), true);
  // Suggestions that load before the first post: only their block goes once the posts come.
  const early = page('/?variant=following', '<main><div id="column"><div>stories</div><div id="feed">' +
    '<div id="early"><div><span>Suggested for you</span></div></div></div></div></main>', { hideSuggested: true });
  await settle();
  early.win.document.querySelector('#feed').insertAdjacentHTML('beforeend', '<article><span>Hi</span></article>');
  await settle();
  assert.equal(early.shown('#column'), true);
  assert.equal(early.shown('#early'), false);
});

test('followingFeed keeps the home page on the following feed', async () => {
  assert.deepEqual(page('/', '', { followingFeed: true }).replaced, ['/?variant=following']);
  assert.deepEqual(page('/?variant=following', '', { followingFeed: true }).replaced, []);
  const p = page('/?variant=following', '', { followingFeed: true });
  p.win.history.pushState(null, '', '/');
  await settle();
  assert.deepEqual(p.replaced, ['/?variant=following']);
});

test('blockReels leaves reels pages, back or else home, and hides links to them', async () => {
  const p = page('/direct/inbox/', '<a id="tab" href="/reels/">Reels</a>', { blockReels: true });
  await settle();
  assert.equal(p.shown('#tab'), false);
  p.win.history.pushState(null, '', '/reels/abc/');
  await settle();
  assert.equal(p.win.location.pathname, '/direct/inbox/');
  assert.deepEqual(page('/reel/abc/', '', { blockReels: true }).replaced, ['/']);
});

test('allowDmReels plays a reel opened from a DM until the user moves to another, never the Reels tab', async () => {
  const body = '<a id="shared" href="/reel/abc/">reel</a><a id="tab" href="/reels/">Reels</a>';
  const p = page('/direct/t/1/', body, { blockReels: true, allowDmReels: true });
  await settle();
  assert.equal(p.shown('#shared'), true);
  assert.equal(p.shown('#tab'), false);
  p.win.history.pushState(null, '', '/reels/');
  await settle();
  assert.equal(p.win.location.pathname, '/direct/t/1/');
  p.win.history.pushState(null, '', '/reel/abc/');
  await settle();
  assert.equal(p.win.location.pathname, '/reel/abc/');
  p.win.history.pushState(null, '', '/reel/def/');
  await settle();
  assert.equal(p.win.location.pathname, '/reel/abc/');
});

test('hideExplore leaves the explore page and hides links to it', async () => {
  const p = page('/explore/', '<a id="explore" href="/explore/">Explore</a>', { hideExplore: true, followingFeed: true });
  await settle();
  assert.deepEqual(p.replaced, ['/?variant=following']);
  assert.equal(p.shown('#explore'), false);
});

test('skipStoryAds moves past a sponsored story, also one that follows another at once', async () => {
  let clicks = 0;
  const count = (win) => win.document.addEventListener('click', () => clicks++);
  const story = (label) => `<section><span>${label}</span><button aria-label="Next">&gt;</button></section>`;
  page('/stories/someone/1/', story('Sponsored'), { skipStoryAds: true }, count);
  await settle();
  assert.equal(clicks, 1);
  page('/stories/someone/2/', story('Hello'), { skipStoryAds: true }, count);
  await settle();
  assert.equal(clicks, 1);
  // Next shows a second ad 100 ms later, while the first skip settles.
  page('/stories/someone/3/', story('Sponsored'), { skipStoryAds: true }, (win) => {
    count(win);
    win.document.addEventListener('click', () => setTimeout(() => { win.document.body.innerHTML = story('Sponsored'); }, 100), { once: true });
  });
  await new Promise((resolve) => setTimeout(resolve, 800));
  assert.equal(clicks, 3);
});

test('debug logs each action to the console', async () => {
  const body = '<article><span>Sponsored</span></article>';
  const loud = page('/?variant=following', body, { hideAds: true, debug: true });
  const quiet = page('/?variant=following', body, { hideAds: true });
  await settle();
  assert.deepEqual(loud.logs, ['[filter] hid an ad']);
  assert.deepEqual(quiet.logs, []);
});
