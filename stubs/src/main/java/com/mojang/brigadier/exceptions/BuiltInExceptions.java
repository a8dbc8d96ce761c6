// Stand-in for Brigadier's BuiltInExceptions: the parser's own error kinds and messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    /**
     * The integer and double range errors share these two one-argument types here, so the message
     * names neither the number kind nor the value found. In Brigadier, each of the four getters
     * returns its own two-argument type.
     */
    private final DynamicCommandExceptionType tooSmall = dynamic("Value must not be less than %s");
    private final DynamicCommandExceptionType tooBig = dynamic("Value must not be more than %s");
    private final SimpleCommandExceptionType expectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType invalidInt = dynamic("Invalid integer '%s'");
    private final SimpleCommandExceptionType expectedDouble = simple("Expected double");
    private final DynamicCommandExceptionType invalidDouble = dynamic("Invalid double '%s'");
    private final SimpleCommandExceptionType expectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType expectedEndOfQuote = simple("Unclosed quoted string");
    private final SimpleCommandExceptionType unknownCommand = simple("Unknown command");
    private final SimpleCommandExceptionType unknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType expectedSeparator = simple("Expected whitespace to end one argument, but found trailing data");

    public DynamicCommandExceptionType integerTooLow() {
        return tooSmall;
    }

    public DynamicCommandExceptionType integerTooHigh() {
        return tooBig;
    }

    public DynamicCommandExceptionType doubleTooLow() {
        return tooSmall;
    }

    public DynamicCommandExceptionType doubleTooHigh() {
        return tooBig;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return expectedInt;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return invalidInt;
    }

    public SimpleCommandExceptionType readerExpectedDouble() {
        return expectedDouble;
    }

    public DynamicCommandExceptionType readerInvalidDouble() {
        return invalidDouble;
    }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return expectedStartOfQuote;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return expectedEndOfQuote;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return unknownCommand;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return unknownArgument;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return expectedSeparator;
    }
}
