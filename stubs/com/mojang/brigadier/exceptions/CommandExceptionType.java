// Stand-in for com.mojang.brigadier.exceptions.CommandExceptionType (brigadier): a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {}
