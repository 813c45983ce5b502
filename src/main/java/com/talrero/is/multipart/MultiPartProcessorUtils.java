package com.talrero.is.multipart; public class MultiPartProcessorUtils {}
