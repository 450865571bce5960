package com.evvedex;

final class Audioplayer$17 implements InfoCallback {
    final Audioplayer outer;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer pThis, AudioItem val) {
        outer = pThis;
        val$item = val;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // With no info, title, artist and album become empty strings. Name and path always come
        // from the item.
        outer.removeDialog(3);
		outer.initFragment();
        outer.infoName = val$item.name;
        if (info != null) {
            outer.infoTitle = info.title;
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoPath = val$item.path;
        outer.initPlayerUi();
        // infoReady is set only after the player UI has been initialised.
        outer.infoReady = true;
        outer.createSeekThread();
        outer.showDialog(2);
    }
}
