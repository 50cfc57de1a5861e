/*
 * Maps the org.kde.KWallet D-Bus interface to Java methods for choosing a wallet, opening it, and
 * storing or reading passwords.
 */
package com.jetbrains.toolbox.keychain;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusInterfaceName;

@DBusInterfaceName("org.kde.KWallet")
interface KWallet extends DBusInterface {
    String localWallet();

    String networkWallet();

    /**
     * The returned int is the handle that writePassword and readPassword take as their first
     * argument.
     */
    int open(String wallet, long windowId, String appid);

    void writePassword(int handle, String folder, String key, String value, String appid);

    String readPassword(int handle, String folder, String key, String appid);
}
