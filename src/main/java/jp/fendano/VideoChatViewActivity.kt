package jp.fendano

// 1対1の通話画面（配信以外の channelProfile で LiveBroadcastsActivity と同じ部屋を開く）
class VideoChatViewActivity : LiveBroadcastsActivity()
