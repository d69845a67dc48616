// Content filter for Instagram's web client. FeedActivity runs this file inside a function that
// first defines __rbCfg, the current settings. The site is a single-page app, so the filter acts
// again on every change of the page and on every in-page navigation, not only on the first load.
var cfg = __rbCfg;
// Installed once per page: a second run only hands over the newer settings.
if (window.__rbFilter) {
  window.__rbFilter(cfg);
  return;
}
var lastPage = null;
var allowedReel = null;
var lastStorySkip = 0;
var pending = false;

function log(message) {
  if (cfg.debug) console.log('[filter] ' + message);
}

function home() {
  return cfg.followingFeed ? '/?variant=following' : '/';
}

function isReels(path) {
  return /^\/reels?\//.test(path);
}

// True when an element under root shows exactly one of the labels as its whole text.
function hasLabel(root, labels) {
  var nodes = root.querySelectorAll('span, a, div, h2, h3, h4');
  for (var i = 0; i < nodes.length; i++) {
    if (!nodes[i].children.length && labels.indexOf(nodes[i].textContent.trim()) >= 0) return true;
  }
  return false;
}

function hide(element, why) {
  if (element.style.display === 'none') return;
  element.style.display = 'none';
  log('hid ' + why);
}

// Leaves a blocked page: back when there is somewhere to go back to, else home.
function leave(what) {
  log('left ' + what);
  if (history.length > 1) history.back();
  else location.replace(home());
}

function checkPage() {
  var path = location.pathname;
  var from = lastPage;
  lastPage = path + location.search;
  if (cfg.followingFeed && path === '/' && location.search.indexOf('variant=following') < 0) {
    log('home switched to the following feed');
    location.replace(home());
  } else if (cfg.blockReels && isReels(path)) {
    // A reel opened from a DM thread plays; the Reels tab and the next reel the user moves on to do not.
    if (cfg.allowDmReels && from !== null && from.indexOf('/direct/') === 0 && path.indexOf('/reel/') === 0) {
      allowedReel = path;
    }
    if (path !== allowedReel) leave('reels');
  } else if (cfg.hideExplore && path.indexOf('/explore/') === 0) {
    leave('explore');
  }
}

function filterContent() {
  var path = location.pathname;
  var inDm = path.indexOf('/direct/') === 0;
  if (cfg.blockReels) {
    // In a DM thread the reels shared there stay, the links to the Reels tab do not.
    var links = cfg.allowDmReels && inDm ? 'a[href^="/reels/"]' : 'a[href^="/reels/"], a[href^="/reel/"]';
    document.querySelectorAll(links).forEach(function (a) {
      hide(a, 'a link to reels');
    });
  }
  if (cfg.hideExplore) {
    document.querySelectorAll('a[href^="/explore/"]').forEach(function (a) {
      hide(a, 'a link to explore');
    });
  }
  document.querySelectorAll('article').forEach(function (post) {
    if (post.style.display === 'none') return;
    if (cfg.hideAds && hasLabel(post, ['Sponsored', 'Ad'])) hide(post, 'an ad');
    else if (cfg.hideSuggested && hasLabel(post, ['Suggested for you'])) hide(post, 'a suggested post');
  });
  if (cfg.hideSuggested && document.querySelector('article')) {
    // A block of suggested accounts outside the posts: the label's outermost container that
    // holds no post. Not before the first post: until then it could be the one posts arrive in.
    document.querySelectorAll('span, div, h4').forEach(function (label) {
      if (label.children.length || label.textContent.trim() !== 'Suggested for you' || label.closest('article')) return;
      var block = label;
      while (block.parentElement && block.parentElement !== document.body &&
          block.parentElement.tagName !== 'MAIN' && !block.parentElement.querySelector('article')) {
        block = block.parentElement;
      }
      hide(block, 'suggested accounts');
    });
  }
  if (cfg.skipStoryAds && path.indexOf('/stories/') === 0 && hasLabel(document.body, ['Sponsored'])) {
    var sinceSkip = Date.now() - lastStorySkip;
    var next = document.querySelector('[aria-label="Next"]');
    // A sponsored story seen while the last skip settles is looked at again once it has.
    if (sinceSkip <= 500) setTimeout(schedule, 501 - sinceSkip);
    else if (next) {
      lastStorySkip = Date.now();
      log('skipped a story ad');
      next.click();
    }
  }
}

function run() {
  pending = false;
  if (location.pathname + location.search !== lastPage) checkPage();
  filterContent();
}

// Changes come in bursts: one run per burst.
function schedule() {
  if (pending) return;
  pending = true;
  setTimeout(run, 50);
}

['pushState', 'replaceState'].forEach(function (name) {
  var original = history[name];
  history[name] = function () {
    var result = original.apply(this, arguments);
    schedule();
    return result;
  };
});
window.addEventListener('popstate', schedule);
new MutationObserver(schedule).observe(document, { childList: true, subtree: true });
window.__rbFilter = function (newer) {
  cfg = newer;
  schedule();
};
run();
