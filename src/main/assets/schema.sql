-- Schema of the media library data.db. The native core creates it in initBPCore, before the
-- first BPMediaLib.open(); Java never creates tables. user_version is left as it is (0), since
-- BPMediaLib's helper is version 1. Statements end with ';', and lines starting with '--' are
-- comments.

CREATE TABLE IF NOT EXISTS artist (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS album (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS genre (id INTEGER PRIMARY KEY, name TEXT);

-- video_dim is width<<32 | height; media_type 1 video, 2 audio (network items get 4);
-- hash names the cover-art file icache_<unsigned hash>.jpg; fmtinfo is "container:...:...:...".
CREATE TABLE IF NOT EXISTS items (
    id INTEGER PRIMARY KEY,
    url TEXT,
    title TEXT,
    id_artist INTEGER,
    id_album INTEGER,
    id_genre INTEGER,
    size INTEGER DEFAULT 0,
    date_added INTEGER DEFAULT 0,
    length INTEGER DEFAULT 0,
    played INTEGER DEFAULT 0,
    video_dim INTEGER DEFAULT 0,
    fps REAL DEFAULT 0,
    bit_rate INTEGER DEFAULT 0,
    sample_rate INTEGER DEFAULT 0,
    channels INTEGER DEFAULT 0,
    num_play INTEGER DEFAULT 0,
    last_play INTEGER DEFAULT 0,
    position INTEGER DEFAULT 0,
    idate INTEGER DEFAULT 0,
    rating INTEGER DEFAULT 0,
    media_type INTEGER DEFAULT 0,
    trackn INTEGER DEFAULT 0,
    flags INTEGER DEFAULT 0,
    hash INTEGER DEFAULT 0,
    fmtinfo TEXT
);
CREATE INDEX IF NOT EXISTS items_url ON items (url);

CREATE TABLE IF NOT EXISTS playlist (
    id INTEGER PRIMARY KEY,
    title TEXT,
    sort_ord INTEGER,
    flags INTEGER DEFAULT 0,
    uid TEXT
);

-- BPMediaLib deletes a playlist's content rows before the playlist row, and deletes items
-- directly, so entries follow a deleted item.
CREATE TABLE IF NOT EXISTS content (
    id INTEGER PRIMARY KEY,
    id_playlist INTEGER REFERENCES playlist (id),
    id_items INTEGER REFERENCES items (id) ON DELETE CASCADE,
    sort_ord INTEGER
);

CREATE TABLE IF NOT EXISTS play_queue (
    id INTEGER PRIMARY KEY,
    id_items INTEGER REFERENCES items (id) ON DELETE CASCADE,
    sort_ord INTEGER
);

-- Column order is relied on by cursor position (BPMediaLib.queryItemViewById and callers).
CREATE VIEW IF NOT EXISTS itemsv AS SELECT
    items.id AS id, items.url AS url, items.title AS title, items.id_album AS id_album,
    artist.name AS artist, album.name AS album, genre.name AS genre,
    items.size AS size, items.date_added AS date_added, items.length AS length,
    items.played AS played, items.video_dim AS video_dim, items.fps AS fps,
    items.bit_rate AS bit_rate, items.sample_rate AS sample_rate, items.channels AS channels,
    items.num_play AS num_play, items.last_play AS last_play, items.position AS position,
    items.idate AS idate, items.rating AS rating, items.media_type AS media_type,
    items.trackn AS trackn, items.hash AS hash, items.flags AS flags, items.fmtinfo AS fmtinfo
    FROM items
    LEFT JOIN artist ON artist.id = items.id_artist
    LEFT JOIN album ON album.id = items.id_album
    LEFT JOIN genre ON genre.id = items.id_genre;
