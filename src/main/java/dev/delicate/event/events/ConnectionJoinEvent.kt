package dev.delicate.event.events

/** 客户端加入服务器。 */
class ConnectionJoinEvent
