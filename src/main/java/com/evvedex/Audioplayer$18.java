package com.evvedex;

/**
 * Gives the same result as track info arriving empty. Fields are cleared, and name and path come
 * from the item.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer outer;
    final AudioItem val$item;

    Audioplayer$18(Audioplayer pThis, AudioItem val) {
        outer = pThis;
        val$item = val;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.initFragment();
        outer.createSeekThread();
        outer.infoName = val$item.name;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath = val$item.path;
        outer.initPlayerUi();
        outer.infoReady = true;
		outer.showDialog(2);
    }
}
