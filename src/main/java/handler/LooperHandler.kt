package handler

typealias LooperHandler = threading.LooperHandler

typealias AppHandler = threading.LooperHandler
