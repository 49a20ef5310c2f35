package app.fendenix.vpn

class MainActivity : android.app.Activity()
