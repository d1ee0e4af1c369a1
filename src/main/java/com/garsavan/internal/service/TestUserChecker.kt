package com.garsavan.internal.service

/** Test-user check; nothing reads one yet. */
internal class TestUserChecker
