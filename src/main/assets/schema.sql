CREATE TABLE IF NOT EXISTS downloaded (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    profile_id INTEGER,
    display_url TEXT,
    video_url TEXT,
    is_video INTEGER,
    title TEXT,
    profile_pic_url TEXT,
    username TEXT,
    location TEXT,
    share_url TEXT,
    date INTEGER,
    has_children INTEGER DEFAULT 0,
    is_stories INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS children (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    mid INTEGER,
    display_url TEXT,
    video_url TEXT,
    is_video INTEGER
);

CREATE TABLE IF NOT EXISTS profile (
    _id INTEGER PRIMARY KEY,
    profile_pic_url TEXT NOT NULL,
    username TEXT NOT NULL,
    share_url TEXT NOT NULL
);
