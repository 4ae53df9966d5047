package com.lorririx.cargodiscord.objects;

// What a player's next chat message answers.
public enum MapType {
    LINK_ACCOUNT
}
