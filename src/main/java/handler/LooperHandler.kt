package handler

typealias LooperHandler = threading.LooperHandler
