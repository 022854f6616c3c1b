/*
 * Holds the game server address and the game page URL built from it.
 */
package com.zenvaRia;

public class Define {
    public static String server_ip = "127.0.0.1";// 游戏服务器地址(登录8888,文件8887)
    public static String gameUrl = "http://" + server_ip + ":8887/index.html";// 游戏入口
}
